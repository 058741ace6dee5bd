package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Gestion des tickets bruts critères de jonction
 */
public class AlcatelTicketBrutList {

	
	public static void main(String[] args) {
	}
	
	/**
	 * These counters only change while AlcatelLog.LOG_JONCTION_RESULTAT is on; otherwise they stay
	 * at 0.
	 */
	public long TIC_ERROR = 0; //[ERROR] ---------- ERREUR : LOCALID ou DISTANT ID = NULL OU VIDE
	public long TIC_NUMBER = 0; // =[NUMBER] --------- NOMBRE TIC TRAITES
	
	public long TIC_TONALITE_DE_RAPPEL = 0; // =[TONALITE_DE_RAPPEL] --------- TONALITE DE RAPPEL
	public long TIC_TONALITE_DE_RAPPEL_SUP_10_SEC = 0;  // ========== [TONALITE DE RAPPEL SUP 10 SEC] -- nombre tonalite de rappel trouvé mais dont la durée est supérieure à 10 SECONDES
	public long TIC_DIRECTION_APPEL_OK = 0; // =[DIRECTION APPEL OK] --------- DIRECTION APPEL OK
	
	// liste des tickets à traiter (appelée la piscine des tickets bruts)
	private ArrayList<AlcatelTicketBrut> tickets = new ArrayList<AlcatelTicketBrut>();
	// permet de garder les jonctions de tickets parents en attendant de trouver le ticket de tonalité de rappel pour gérer le sens appel sortant
	private ArrayList<AlcatelTicketBrut[]> brotherTickets = new ArrayList();
	// paires de tickets qui correspondent à une tonalité de rappel
	private ArrayList<AlcatelTicketBrut[]> callbackToneTickets = new ArrayList();
	
	// les tickets valides ( utilisés pour en faire les objets RTTPXR )
	private ArrayList<AlcatelTicketBrut> validTickets = new ArrayList();
	
	
	/**
	 * Prints the column header to stdout on every construction, whatever the log switches say.
	 */
	public AlcatelTicketBrutList(){
		this.printHeader();
	}
	
	/**
	 * Returns the live pool list, not a copy.
	 */
	public List<AlcatelTicketBrut> getTickets(){
		return this.tickets;
	}
	
	public List<AlcatelTicketBrut[]> getBrotherTickets(){
		return this.brotherTickets;
	}
	
	public List<AlcatelTicketBrut> getValidTickets(){
		return this.validTickets;
	}
	
	/**
	 * Routes one ticket. If either ID is missing, it goes straight to validTickets. If a brother
	 * with the same end time is found, the two are linked; otherwise the ticket waits in the pool.
	 * Afterwards, every waiting entry that ended more than 60 s before this ticket is released to
	 * validTickets.
	 */
	public void add( AlcatelTicketBrut ticket ){
		AlcatelTicketBrut brotherTicket = null;
		boolean sansId = false;
		
		if ( AlcatelLog.LOG_JONCTION_RESULTAT ) this.TIC_NUMBER++;
		if ( AlcatelLog.LOG_JONCTION ) ticket.print(); 
		
		// si le ticket est sans LOCALID ou DISTANT ID On ne peut pas faire d'analyse ; on le met de côté ( Aucun traitement )
		if ( ticket.getLocalID() == null || ticket.getDistantID() == null || ticket.getLocalID().trim().isEmpty() || ticket.getDistantID().trim().isEmpty() ){
			if ( AlcatelLog.LOG_JONCTION_RESULTAT ) this.TIC_ERROR++;
			if ( AlcatelLog.LOG_JONCTION ) System.out.print(" !!! ERREUR : LOCALID ou DISTANT ID = NULL ou VIDE " + "| LOCAL ID=" + ticket.getLocalID() + ", DISTANT ID=" + ticket.getDistantID() );
			// These tickets are never paired and leave with an undefined direction.
			this.validTickets.add(ticket);
			sansId = true;
		} else { // Le test sur le LOCALID et DISTANT ID  est bon  
			// test de la jonction TICKETS
			brotherTicket = this.findBrother( ticket );
		}
		
		
		// brotherTicket stays null for tickets without both IDs, so they skip the pairing, and,
		// already valid, they stay out of the pool.
		if ( brotherTicket != null ){
			// Test de la date de fin de communication
			if ( brotherTicket.getTimeEndOfComm().equals( ticket.getTimeEndOfComm()) ){
				// A brother found by SSRC alone is still refused here when its end time differs.
				// The link goes both ways through cseqBrother.
				ticket.setCseqBrother( brotherTicket.getCseq() );
				brotherTicket.setCseqBrother( ticket.getCseq() );
				
				// la paire de tickets candidate pour la JONCTION  
				AlcatelTicketBrut[] brotherTicketJonction = { ticket, brotherTicket };
				// If both tickets have the same local and distant IDs, the pair is stored as a
				// ringing-back tone pair. Otherwise it is a jonction pair that waits in
				// brotherTickets. In both cases the new ticket never enters the pool, so only its
				// brother is removed from it below.
				AlcatelTicketBrut[] callbackToneTicket = null;
				
				// tester si la paire de ticket contient un ticket qui provoque une tonalité de rappel
				// --------------------------------------------------
				// paire de tickets associée à la tonalité de rappel
				AlcatelTicketBrut[] brotherTicketsWithCallbackTone = null;
				// test le bon sens du ticket avec le bon localID 
				if ( ticket.getLocalID().equals(brotherTicket.getLocalID()) && ticket.getDistantID().equals(brotherTicket.getDistantID()) ){
					// rajout de la tonalité de rappel
					callbackToneTicket = this.addRingingBackToneTicket(ticket, brotherTicket);
					// recherche de la paire de ticket en attente de la tonalité de rappel
					brotherTicketsWithCallbackTone = this.findBrotherTicketWitchCallbackTone( callbackToneTicket );
				} else { // probablement une jonction de deux paire de tickets donc le SSRC est différent
					// Each stored tone pair is matched again. Only a tone whose match is this very
					// array completes the pair.
					this.brotherTickets.add( brotherTicketJonction );
					// recherche dans la liste des paires de tickets de tonalité de rappel
					Iterator<AlcatelTicketBrut[]> iterator = this.callbackToneTickets.iterator();
					while ( iterator.hasNext() ) {
						AlcatelTicketBrut[] callbackToneTicketCandidate = iterator.next();
						// on essaie de trouver le frère
						brotherTicketsWithCallbackTone = this.findBrotherTicketWitchCallbackTone( callbackToneTicketCandidate );
						
						// si c'est la bonne jonction de ticket celle vers la quelle le ticket de tonalité pointe
						if ( brotherTicketJonction == brotherTicketsWithCallbackTone ){
							// The match is by reference: the array just added to brotherTickets is
							// the one that findBrotherTicketWitchCallbackTone returns.
							callbackToneTicket = callbackToneTicketCandidate;
							// Breaking here, before addTicketCallDirection removes from
							// callbackToneTickets, avoids changing the list during iteration. If
							// nothing matches, brotherTicketsWithCallbackTone may hold another
							// pair, so the pairing also requires callbackToneTicket.
							break;
						}
					
					}
				}
				
				// --------------------------------------------------
				// Si la jonction de TICKETS a été trouvée
				// --------------------------------------------------
				if ( brotherTicketsWithCallbackTone != null && callbackToneTicket != null ){
					// on met la direction d'appel
					this.addTicketCallDirection( brotherTicketsWithCallbackTone, callbackToneTicket );
				}
				
				// le ticket frère n'est plus en attente dans la piscine
				this.tickets.remove( brotherTicket );
							
			} else {// date de fin de communication différente ???
				// on ajoute le ticket dans la piscine TICKET BRUT
				if ( AlcatelLog.LOG_JONCTION ) System.out.print(" >>> ANOMALIE TICKET FRERE MAIS DATE DIFFERENTE ! CSEQ=" + ticket.getCseq() + " FRERE CSEQ=" + brotherTicket.getCseq()   );
				// The pool ticket stays as well; both wait until a later match or the 60 s
				// cleanup.
				this.tickets.add(ticket);
			}
		} else if ( !sansId ) { // on ajoute tout simplement le ticket dans la piscine des ticket brut 
			// It waits until a brother arrives or the 60 s cleanup releases it.
			this.tickets.add(ticket);
		}
		
		// tri par date de fin de communication pour permettre d'avoir rapidement les tickets qui doivent être traités car on dépasse le délai d'attente pour favoriser une jonction
		this.sort( this.tickets );
		// Pairs are ordered by the end time of their first ticket. The comparators throw
		// NullPointerException on a null end time.
		this.sortJonction( this.brotherTickets );
		this.sortJonction( this.callbackToneTickets );
		
		// on ne prend en compte que le dernier TIC en cours d'integration
		// Nettoyage des tickets non associés à un ticket frère
		this.cleanTickets( ticket );
		//Nettoyage des jonctions de tickets non associés à un ticket de tonalité de rappel
		this.cleanGroupTickets( ticket, this.brotherTickets );
		// Nettoyage des tickets de tonalité de rappel orphelins de ticket 
		this.cleanGroupTickets( ticket, this.callbackToneTickets );
		
		
		// tri par date de fin de communication
		this.sort( this.validTickets );
	}
	
	
	/**
	 * The pair is stored whatever its duration; the 10 limit only affects counters and logs.
	 * Example: a duration of 12 counts under _SUP_10_SEC, while 10 or null counts as a normal
	 * tone. The stored array is returned so the caller can find it again by reference.
	 */
	private AlcatelTicketBrut[] addRingingBackToneTicket( AlcatelTicketBrut ticket, AlcatelTicketBrut brotherTicket  ){
		Integer callDuration = ticket.getCallDuration();
		
		if ( AlcatelLog.LOG_JONCTION_RESULTAT ){
			if ( callDuration != null && callDuration.intValue() > 10 ){
				// c'est une tonalité de rappel mais sa durée est hors 10 SEC ; donc en principe une erreur de tonalité de rappel
				this.TIC_TONALITE_DE_RAPPEL_SUP_10_SEC++;
			} else {
				this.TIC_TONALITE_DE_RAPPEL++;
			}   
		}
		
		if ( AlcatelLog.LOG_JONCTION ) {
			if ( callDuration != null && callDuration.intValue() > 10 ){
				// c'est une tonalité de rappel mais sa durée est hors 10 SEC ; donc en principe une erreur de tonalité de rappel
				System.out.print( " >>> TONALITE DE RAPPEL ??? DUREE > à 10 SECONDES :  CSEQ =" + ticket.getCseq() + ", CSEQ FRERE =" + brotherTicket.getCseq() );
			} else {
				System.out.print( " >>> TONALITE DE RAPPEL :  CSEQ =" + ticket.getCseq() + ", CSEQ FRERE =" + brotherTicket.getCseq() );
			}
		}
		
		// on met en attente avec la tonalité de rappel
		AlcatelTicketBrut[] callbackToneTicket = { ticket, brotherTicket };
		this.callbackToneTickets.add( callbackToneTicket ); 
		return callbackToneTicket;
	}
	
	/*
	 * Ajout de la direction d'appel dans les tickets 
	 */
	private void addTicketCallDirection( AlcatelTicketBrut[] brotherTicketsWithCallbackTone, AlcatelTicketBrut[] callbackToneTicket ){
		// The first jonction ticket is the caller (outgoing) when its local ID equals the tone's
		// first local ID, and its brother is incoming.
		AlcatelTicketBrut callbackToneOne = callbackToneTicket[0];
		String localID = callbackToneOne.getLocalID();
		String distantID = callbackToneOne.getLocalID();
		
		// appel entrant ou sortant ?
		// Si le ticket qui a causé la tonalité a le même localID, c'est l'appelant
		if ( brotherTicketsWithCallbackTone[0].getLocalID().equals( localID ) ){
			// c'est l'appelant que l'on doit passer en sortant
			brotherTicketsWithCallbackTone[0].setCallDirectionOutgoing();
			// l'autre est donc le correspondant qui est donc un entrant
			brotherTicketsWithCallbackTone[1].setCallDirectionIncoming();
		} else {
			// Otherwise the second ticket is the caller.
			brotherTicketsWithCallbackTone[1].setCallDirectionOutgoing();
			brotherTicketsWithCallbackTone[0].setCallDirectionIncoming();
		}
		
		if ( AlcatelLog.LOG_JONCTION_RESULTAT ) this.TIC_DIRECTION_APPEL_OK++;
		if ( AlcatelLog.LOG_JONCTION ) {
			System.out.print( " >>> DIRECTION APPEL OK (1=sortant 2=entrant), "
					+ " CSEQ =" + brotherTicketsWithCallbackTone[0].getCseq() + " DIRECTION=" + brotherTicketsWithCallbackTone[0].getCallDirection() 
					+ " / CSEQ FRERE =" + brotherTicketsWithCallbackTone[1].getCseq()
					+ " / CSEQ TONALITE DE RAPPEL=" + callbackToneOne.getCseq() 
					);
			System.out.print( " /  : TIC 1 =" + brotherTicketsWithCallbackTone[0].getCallDirection() );
			System.out.print( " TIC 2 =" + brotherTicketsWithCallbackTone[1].getCallDirection() );
		}
		
		// Mise à jour des objets RTPXR
		brotherTicketsWithCallbackTone[0].getAlcatelToRtpxr().setCallDirection( brotherTicketsWithCallbackTone[0].getCallDirection() );
		brotherTicketsWithCallbackTone[1].getAlcatelToRtpxr().setCallDirection( brotherTicketsWithCallbackTone[1].getCallDirection() );
		
		// la paire de ticket est prête pour l'intégration ( transfert dans la liste des tickets valide )
		this.validTickets.add( brotherTicketsWithCallbackTone[0] );
		// Both tickets leave together. ArrayList.remove compares arrays by identity, so only these
		// exact entries leave the waiting lists.
		this.validTickets.add( brotherTicketsWithCallbackTone[1] );
		
		// retrait des listes d'attente
		this.brotherTickets.remove( brotherTicketsWithCallbackTone );
		this.callbackToneTickets.remove( callbackToneTicket );	
	}
	
	// --------------------------------------------------
	// Ajout de tous les tickets lorsque c'est la fin de la lecture
	// --------------------------------------------------
	public void addAllTicketsToValidTickets(){
		// End-of-read flush: the pool and the waiting jonction pairs go to validTickets unsorted,
		// with whatever direction they hold. Tone pairs stay in callbackToneTickets.
		for ( AlcatelTicketBrut ticket : this.tickets ){
			this.validTickets.add(ticket);
			
		}
		this.tickets.clear();
		
		for ( AlcatelTicketBrut[] ticket : this.brotherTickets){
			this.validTickets.add(ticket[0]);
			this.validTickets.add(ticket[1]);
		}
		this.brotherTickets.clear();
	}

	
	/**
	 * Releases groups whose first ticket ended more than 60000 ms before the last ticket added.
	 * Example: last 120000, group 59999 gives 60001 and is released; group 60000 gives exactly
	 * 60000 and is kept.
	 */
	private void cleanGroupTickets( AlcatelTicketBrut lastTicketAdded, List<AlcatelTicketBrut[]> groupTickets ){
		// Collected first, because removing inside the for-each would throw
		// ConcurrentModificationException.
		List<AlcatelTicketBrut[]>  removeTickets = new ArrayList();
		long diffTimeEndComm = 0;
		
		for ( AlcatelTicketBrut[] ticket : groupTickets ){
			diffTimeEndComm = lastTicketAdded.getTimeEndOfComm() - ticket[0].getTimeEndOfComm();
			
			if ( diffTimeEndComm > 60000 ){ // à défaut de trouver un ticket frère ou un ticket de tonalité de rappel on sort le ticket
				this.validTickets.add( ticket[0] );
				this.validTickets.add( ticket[1] );
				removeTickets.add( ticket );
			}
		}
		
		groupTickets.removeAll( removeTickets );
	}
	
	/**
	 * Same 60000 ms rule for single pool tickets. The list of removals is collected first for the
	 * same reason.
	 */
	private void cleanTickets( AlcatelTicketBrut lastTicketAdded ){
		List<AlcatelTicketBrut>  removeTickets = new ArrayList();
		long diffTimeEndComm = 0;
		
		for ( AlcatelTicketBrut ticket : this.tickets ){
			diffTimeEndComm = lastTicketAdded.getTimeEndOfComm() - ticket.getTimeEndOfComm();
			
			if ( diffTimeEndComm > 60000 ){ // à défaut de trouver un ticket frère ou un ticket de tonalité de rappel on sort le ticket
				this.validTickets.add( ticket );
				removeTickets.add( ticket );
			}
		}
		
		this.tickets.removeAll( removeTickets );
	}
	
	/**
	 * Returns a jonction pair with the same end time as the tone's first ticket and holding a
	 * ticket with the same local and distant IDs as that ticket. The break leaves only the inner
	 * loop, so with several matches the last one in list order wins; null if none.
	 */
	private AlcatelTicketBrut[] findBrotherTicketWitchCallbackTone( AlcatelTicketBrut[] callbackToneTicket ){
		AlcatelTicketBrut[] ticketFind = null;
		
		for ( AlcatelTicketBrut[] brotherTicket : this.brotherTickets ){
			if ( brotherTicket[0].getTimeEndOfComm().equals( callbackToneTicket[0].getTimeEndOfComm() ) ){
				String localIDCallbackTone = callbackToneTicket[0].getLocalID();
				String distantIDCallbackTone = callbackToneTicket[0].getDistantID();
				// on va vérifier qu'il s'agit de la même jonction
				for ( AlcatelTicketBrut ticket : brotherTicket ){
					if ( localIDCallbackTone.equals(ticket.getLocalID()) && distantIDCallbackTone.equals(ticket.getDistantID()) ){
						// on a trouvé deux paires de ticket qui semblent être liées
						ticketFind =  brotherTicket;
						break;
					}
				}
				
			} 
		}
	
		return 	ticketFind;
	}
	
	/**
	 * Returns the first pool ticket that mirrors lastTicket: swapped SSRCs, or else the same
	 * non-null end time with swapped IDs. Example: local/distant SSRC 1111/2222 matches a pool
	 * ticket with 2222/1111. "00000000" on either side of the new ticket skips the SSRC test.
	 */
	private AlcatelTicketBrut findBrother( AlcatelTicketBrut lastTicket ){
		AlcatelTicketBrut brotherTicket = null;
		boolean isFind = false;
		// isFind never needs resetting because the loop breaks as soon as it becomes true.
		for ( AlcatelTicketBrut ticket : this.tickets){
			// on cherche d'abord avec le SSRC (la valeur 00000000 signifie un SSRC non fiable)
			if ( !"00000000".equals( lastTicket.getLocalSSRC() ) && !"00000000".equals( lastTicket.getDistantSSRC() )
					&& ticket.getLocalSSRC().equals( lastTicket.getDistantSSRC() ) && ticket.getDistantSSRC().equals( lastTicket.getLocalSSRC() ) ){
				isFind = true;
			} else if ( lastTicket.getTimeEndOfComm() != null && lastTicket.getTimeEndOfComm().equals( ticket.getTimeEndOfComm() ) 
					&&  lastTicket.getLocalID().equals( ticket.getDistantID() ) 
					&& lastTicket.getDistantID().equals( ticket.getLocalID() )  ){
				// sinon on déduit l'association entre LOCAL ID, DISTANT ID et DATE FIN DE COMMUNICATION
				isFind = true;
			}
			
			if ( isFind ){
				// jonction trouvée 
				brotherTicket = ticket;
				break;
			}
		}
		
		return brotherTicket;
	}
	
	public int getTicketsSize(){
		return this.tickets.size();
	}
	
	public int getBrotherTicketsSize(){
		// Counts tickets, not pairs: each entry holds two.
		return this.brotherTickets.size()*2;
	}
	
	public int getCallbackToneTicketsSize(){
		return this.callbackToneTickets.size()*2;
	}

	public int getValidTicketsSize(){
		return this.validTickets.size();
	}
	
	private void printHeader(){
		String lid = "LOCAL ID";
		String did = "DISTANT ID";
		String mcdu = "MCDU";
		String lssrc = "LOCAL SSRC";
		String dssrc = "DISTANT SSRC";
		String cd = "CALL TIME";
		String callDir = "CALL DIR.";
		
		System.out.format("%10s;", "CSEQ" );
		// Width 19 is the length of "yyyy/MM/dd HH:mm:ss", as printed by AlcatelTicketBrut.print.
		System.out.print(String.format("%19s;", "DATE END COMM."));
		System.out.print(String.format("%10s;", cd));
		System.out.print(String.format("%20s;", lid));
		System.out.print(String.format("%20s;", did));
		System.out.print(String.format("%20s;", lssrc));
		System.out.print(String.format("%20s;", dssrc));
		System.out.print(String.format("%20s;", mcdu));
		System.out.println("");
	}
	
	public void printTickets(){
		this.printHeader();
		
		for ( AlcatelTicketBrut ticket : tickets ){
			ticket.print();
		}
	}
	
	public void printValidTickets(){
		this.printHeader();
		
		for ( AlcatelTicketBrut ticket : validTickets ){
			ticket.print();
		}
	}
	
	public void printBrotherTickets(){
		this.printHeader();
		
		for ( AlcatelTicketBrut[] ticket : brotherTickets ){
			ticket[0].print();
			ticket[1].print();
		}
	}
	
	public void printCallbackToneTickets(){
		this.printHeader();
		
		for ( AlcatelTicketBrut[] ticket : callbackToneTickets ){
			ticket[0].print();
			ticket[1].print();
		}
	}
	
	/**
	 * Le tri par la date de fin de communication
	 * @param tickets
	 */
	public void sort( List<AlcatelTicketBrut> tickets ){
		// Sorts in place, oldest end time first. Collections.sort is stable, so tickets with equal
		// end times keep their insertion order.
		Collections.sort( tickets, new Comparator<AlcatelTicketBrut>() {
	        public int compare(AlcatelTicketBrut t1, AlcatelTicketBrut t2) {
				Long l1 = t1.getTimeEndOfComm();
	        	Long l2 = t2.getTimeEndOfComm();
	        	
	            return l1.compareTo(l2);
	        }
		});
	}
	
	/**
	 * Pour trier les tickets de jonction par la date de fin de communication
	 * @param tickets
	 */
	public void sortJonction( List<AlcatelTicketBrut[]> tickets ){
		// Only the first ticket of each pair decides the order.
		Collections.sort( tickets, new Comparator<AlcatelTicketBrut[]>() {
	        public int compare(AlcatelTicketBrut[] t1, AlcatelTicketBrut[] t2) { 
	        	Long l1 = t1[0].getTimeEndOfComm();
	        	Long l2 = t2[0].getTimeEndOfComm();
	        	
	            return l1.compareTo(l2);
	        }
		});
	}
}
