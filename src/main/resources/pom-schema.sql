-- Tables of this project (mmc-pom-business) that its SQL names; the stand-in database creates them at first use.
CREATE TABLE t_pom_mrocoderuleseq (fprojectkeys VARCHAR(255), fchar VARCHAR(50), fseq INT);
CREATE TABLE t_pom_mrointerruptno (fprojectkeys VARCHAR(255), fchar VARCHAR(50), fnumber VARCHAR(255));
CREATE TABLE t_pom_mroorder (fid BIGINT PRIMARY KEY, fbillno VARCHAR(255), fbillstatus CHAR(1));
CREATE TABLE t_pom_mroorderentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fplanstatus CHAR(1));
CREATE TABLE t_pom_mrostock (fid BIGINT PRIMARY KEY, forderid BIGINT, fbillstatus CHAR(1));
CREATE TABLE t_pom_mftorderentry_e (fentryid BIGINT PRIMARY KEY, fisshipinstruction CHAR(1));
