PUBLISH sip:collecteur SIP/2.0
Via: SIP/2.0/UDP ${LOCAL_IP}
From: <sip:${FROM_ID}@${LOCAL_IP}>
To: <sip:collecteur>
CSeq: ${CSEQ} PUBLISH
Event: vq-rtcpxr
Content-Type: application/vq-rtcpxr

VQSessionReport: CallTerm
LocalMetrics:
Timestamps:START=${TIMESTAMPS_START} STOP=${TIMESTAMPS_STOP}
SessionDesc:PD="${PD}"
FromID:<sip:${FROM_ID}@${LOCAL_IP}>
ToID:<sip:${TO_ID}@${REMOTE_IP}${USER_PHONE}>
LocalAddr:IP=${LOCAL_IP} SSRC=0x${LOCAL_SSRC}
RemoteAddr:IP=${REMOTE_IP} SSRC=0x${REMOTE_SSRC}
JitterBuffer:JBN=${JBN}
PacketLoss:NLR=${NLR} JDR=${JDR}
Delay:RTD=${RTD} ESD=${ESD}
QualityEst:RLQ=${RLQ} RCQ=${RCQ} MOSLQ=${MOSLQ} MOSCQ=${MOSCQ}
