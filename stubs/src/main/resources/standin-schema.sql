-- Tables of the platform and of the other apps that this project's SQL names; the stand-in database creates them at first use.
CREATE TABLE t_mutex_datalock (fobjectid VARCHAR(64), foperationkey VARCHAR(64), fentitykey VARCHAR(64));
CREATE TABLE t_sfc_mromanuftech (fid BIGINT PRIMARY KEY, fmanufactureorderid BIGINT, fbillstatus CHAR(1));
CREATE TABLE t_sfc_mromanftechentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, foprstatus CHAR(1));
CREATE TABLE t_mps_schedulesortdetail (fid BIGINT PRIMARY KEY, fhascalculte CHAR(1));
CREATE TABLE tk_zhny_mulcaculate (fpkid BIGINT PRIMARY KEY, fentryid BIGINT, fbasedataid BIGINT);
