package com.torvavel.vtp.metier.service;

import com.torvavel.vtp.metier.Sourceacq;

import java.util.List;

/**
 * Sources d'acquisition.
 */
public interface ISourceacqService {

    List<Sourceacq> getSourceacq();

    /**
     * null quand la source n'existe pas.
     */
    Sourceacq getSourceacqParId(int sourceacq);
}
