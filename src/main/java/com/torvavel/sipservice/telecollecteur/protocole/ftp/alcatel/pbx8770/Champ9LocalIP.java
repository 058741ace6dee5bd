package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

// Champ 9 : décodé comme l'adresse IP du champ 8
public class Champ9LocalIP extends Champ8LocalIP {}
