-- Schema of the SIP service database (PostgreSQL). vtp_stats holds the statistics objects
-- (com.torvavel.vtp.metier.stats), vtp the settings, journal and alerts.
CREATE SCHEMA vtp;
CREATE SCHEMA vtp_stats;

-- Version of the database; IMoulinetteService.isBasesAjour compares it with the code's.
CREATE TABLE vtp.version (version varchar(20) NOT NULL);

CREATE TABLE vtp_stats.general (
  compteur serial PRIMARY KEY,
  produit varchar(100),
  serie varchar(50),
  justifs integer NOT NULL DEFAULT 0,
  qos boolean NOT NULL DEFAULT false,
  cheminapplication varchar(255),
  dateupgrade varchar(10),
  licence varchar(50),
  jeton varchar(255)
);

CREATE TABLE vtp.pargen (
  compteur serial PRIMARY KEY,
  transparencepbx boolean NOT NULL DEFAULT false,
  emailproductname varchar(100)
);

CREATE TABLE vtp.journal (
  compteur serial PRIMARY KEY,
  application varchar(10),
  dateheure timestamp,
  erreur integer,
  errtype integer,
  information text,
  messageid varchar(100),
  exception text
);

CREATE TABLE vtp.sourceacq (
  sourceacq integer PRIMARY KEY,
  libelle varchar(100)
);

-- protocole: UDP or FTP; compressiontype: 0 none, 1 gzip, 2 Unix compress (.Z);
-- frequence in minutes, timeouts in seconds.
CREATE TABLE vtp.protocolesip (
  compteur serial PRIMARY KEY,
  protocole varchar(10) NOT NULL,
  localport integer NOT NULL DEFAULT 0,
  essai integer NOT NULL DEFAULT 1,
  url varchar(255),
  login varchar(100),
  mdp varchar(100),
  timeoutconnect integer NOT NULL DEFAULT 30,
  timeoutso integer NOT NULL DEFAULT 60,
  timeoutdata integer NOT NULL DEFAULT 60,
  frequence integer NOT NULL DEFAULT 5,
  debutfichier varchar(255),
  expreg boolean NOT NULL DEFAULT false,
  limitefichier integer NOT NULL DEFAULT 0,
  compressiontype integer NOT NULL DEFAULT 0,
  lastcseq bigint NOT NULL DEFAULT 0,
  dernierfichiers text,
  dernierfichiertraite varchar(255),
  dernierfichiertraitedate timestamp
);

CREATE TABLE vtp.parsip (
  compteur serial PRIMARY KEY,
  libelle varchar(100),
  idsourceacq integer NOT NULL REFERENCES vtp.sourceacq,
  idprotocolesip integer NOT NULL REFERENCES vtp.protocolesip
);

CREATE TABLE vtp.filtreticketsip (
  compteur serial PRIMARY KEY,
  idparsip integer NOT NULL REFERENCES vtp.parsip,
  libelle varchar(100),
  poste varchar(30), moslq varchar(30), moscq varchar(30), rtd varchar(30), esd varchar(30),
  sowd varchar(30), iaj varchar(30), maj varchar(30), jba varchar(30), jbr varchar(30),
  jbn varchar(30), jbm varchar(30), jbx varchar(30), nlr varchar(30), jdr varchar(30),
  bld varchar(30), bd varchar(30), gld varchar(30), gd varchar(30), gmin varchar(30),
  sl varchar(30), nl varchar(30), rerl varchar(30), rlq varchar(30), rcq varchar(30)
);

CREATE TABLE vtp.entitesip (
  compteur serial PRIMARY KEY,
  libelle varchar(100)
);

CREATE TABLE vtp.trancheipsip (
  compteur serial PRIMARY KEY,
  identitesip integer NOT NULL REFERENCES vtp.entitesip,
  debut varchar(40) NOT NULL,
  fin varchar(40) NOT NULL
);

CREATE TABLE vtp.analysesip (
  compteur serial PRIMARY KEY,
  sourceacq integer NOT NULL DEFAULT 0,
  selentite1 integer NOT NULL DEFAULT 0,
  selentite2 integer NOT NULL DEFAULT 0,
  entite2active integer NOT NULL DEFAULT 0,
  flux integer NOT NULL DEFAULT 0,
  ncomp varchar(30),
  poste varchar(30),
  idniv1 varchar(30),
  idcle1 integer,
  identitesip1 integer REFERENCES vtp.entitesip,
  identitesip2 integer REFERENCES vtp.entitesip,
  idtrunk integer REFERENCES vtp.entitesip,
  idparsip integer REFERENCES vtp.parsip
);

CREATE TABLE vtp_stats.emailprofil (
  compteur serial PRIMARY KEY,
  libelle varchar(100),
  emails text
);

CREATE TABLE vtp.gestionalertesip (
  compteur serial PRIMARY KEY,
  pas integer NOT NULL DEFAULT 5,
  nbalerte integer NOT NULL DEFAULT 0,
  p1 integer NOT NULL DEFAULT 0,
  date1 timestamp,
  idemailprofil integer REFERENCES vtp_stats.emailprofil
);

CREATE TABLE vtp_stats.profilqos (
  compteur serial PRIMARY KEY,
  libelle varchar(100),
  defmos varchar(255),
  deftransit varchar(255),
  defperte varchar(255),
  defgigue varchar(255),
  defsignal varchar(255)
);

-- Thresholds of one level (surveillancesip.seuil) of a QoS profile.
CREATE TABLE vtp_stats.profilqosseuil (
  compteur serial PRIMARY KEY,
  idprofilqos integer NOT NULL REFERENCES vtp_stats.profilqos,
  seuil integer NOT NULL,
  mosseuil double precision NOT NULL DEFAULT 0,
  transitseuil integer NOT NULL DEFAULT 0,
  perteseuil double precision NOT NULL DEFAULT 0,
  gigueseuil integer NOT NULL DEFAULT 0,
  signalseuil double precision NOT NULL DEFAULT 0
);

-- semaine: one bit a day, Monday = 1 ... Sunday = 64; heuredeb = heurefin means the whole day.
CREATE TABLE vtp.surveillancesip (
  compteur serial PRIMARY KEY,
  libelle varchar(100),
  actif boolean NOT NULL DEFAULT true,
  idanalysesip integer NOT NULL REFERENCES vtp.analysesip,
  idprofilqos integer NOT NULL DEFAULT 0,
  seuil integer NOT NULL DEFAULT 1,
  heuredeb varchar(5) NOT NULL DEFAULT '00:00',
  heurefin varchar(5) NOT NULL DEFAULT '00:00',
  semaine integer NOT NULL DEFAULT 127,
  indicateurmos boolean NOT NULL DEFAULT false,
  indicateurtransit boolean NOT NULL DEFAULT false,
  indicateurperte boolean NOT NULL DEFAULT false,
  indicateurgigue boolean NOT NULL DEFAULT false,
  indicateursignal boolean NOT NULL DEFAULT false,
  alertenullmos boolean NOT NULL DEFAULT false,
  alertenulltransit boolean NOT NULL DEFAULT false,
  alertenullperte boolean NOT NULL DEFAULT false,
  alertenullgigue boolean NOT NULL DEFAULT false,
  alertenullsignal boolean NOT NULL DEFAULT false,
  idgestionalertesip integer REFERENCES vtp.gestionalertesip
);

CREATE TABLE vtp.alertesip (
  compteur serial PRIMARY KEY,
  idsurveillancesip integer NOT NULL REFERENCES vtp.surveillancesip,
  idticketsip integer,
  poste varchar(30),
  date1 timestamp NOT NULL,
  mos double precision,
  transit double precision,
  perte double precision,
  gigue double precision,
  signal double precision
);

CREATE TABLE vtp.paremail (
  compteur serial PRIMARY KEY,
  hote varchar(255),
  port integer NOT NULL DEFAULT 25,
  expediteur varchar(255),
  login varchar(255),
  mdp varchar(255),
  destinataires text
);

-- idniv: level code, 3 characters a level.
CREATE TABLE vtp_stats.abonnes (
  idcle serial PRIMARY KEY,
  postesip varchar(30),
  sourceacq integer NOT NULL,
  idniv varchar(27)
);

CREATE TABLE vtp_stats.ticketsip (
  compteur serial PRIMARY KEY,
  idcle integer,
  cseq bigint,
  postesip varchar(10),
  ncomp varchar(26),
  ncomplib varchar(100),
  date1 timestamp,
  heure timestamp,
  conversation integer,
  flux integer,
  es integer,
  sourceacqtic integer,
  idparsip integer,
  moslq double precision, moscq double precision,
  rtd integer, esd integer, sowd integer, iaj integer, maj integer,
  jba integer, jbr integer, jbn integer, jbm integer, jbx integer,
  nlr double precision, jdr double precision, bld double precision, bd double precision,
  gld double precision, gd double precision, gmin double precision,
  sl double precision, nl double precision, rerl double precision,
  localaddr varchar(40),
  remoteaddr varchar(40),
  pd varchar(50),
  rlq double precision, rcq double precision
);

INSERT INTO vtp.version (version) VALUES ('4.80E01');
-- The QoS option is off and no licence or token is stored: the service refuses to start until
-- the product is licensed.
INSERT INTO vtp_stats.general (produit, serie, justifs, qos, cheminapplication)
  VALUES ('VTP', '000000', 10000, false, '/usr/local/vtp-manager');
INSERT INTO vtp.pargen (transparencepbx) VALUES (false);
