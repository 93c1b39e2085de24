-- Stand-in for the company's database server: the tables and columns that the app's SQL names,
-- with the types its reads and arithmetic need, and no rows. Loaded by stubs/servidor.sh.
create table if not exists mxcfgcfi (sr_recno serial, cficmpcfg text, cfivalcfg text);

create table if not exists mxvarcfi (sr_recno serial, cfirefvar text, cfinomvar text, cfivalvar text,
  cfitipvar text, cfitamvar integer);

create table if not exists mxbsecfi (sr_recno serial, cficodbse integer, cfinljbse integer,
  cfidatbse date default current_date, cfihorbse text default '', cfisupbse integer default 0,
  cfiqtpbse numeric default 0, cfiqtdbse numeric default 0, cfiqtcbse numeric default 0,
  cfivolbse integer default 0, cfistabse text default 'D', cfistcbse text default 'D',
  cfisepbse integer default 0, cficonbse integer default 0, cfiordbse integer default 0,
  cfidinbse date, cfihinbse text, cfidfibse date, cfihfibse text,
  cfidicbse date, cfihicbse text, cfidfcbse date, cfihfcbse text);

create table if not exists mxpetcfi (sr_recno serial, cficodpet integer, cfibsepet integer,
  cfipedpet integer, cficlipet text default '', cfifanpet text default '', cfinljpet integer,
  cfiprspet text default '', cfirprpet text default '', cfistapet text default 'Digit',
  cfist2pet text default 'Lote', cfiqtspet numeric default 0, cfiqtdpet integer default 0,
  cfidvgpet text default '');

create table if not exists mxipecfi (sr_recno serial, cfipetipe integer, cfiproipe text,
  cfidesipe text, cfiembipe text, cficoripe text default '', cfitesipe text default '',
  cfiqtpipe numeric default 0, cfiqtdipe numeric default 0, cfiqtcipe numeric default 0,
  cfistaipe text default 'Digit', cfidseipe date, cfihseipe text, cfidtcipe date, cfihrcipe text);

create table if not exists mxliscfi (sr_recno serial, cficodlis text, cfideslis text, cfiemblis text,
  cfibarlis text default '', cfibaflis text default '', cfibpclis text default '',
  cfiestlis numeric default 0, cfipctlis numeric default 0, cfiqpclis numeric default 0,
  cfimaqlis text default 'N');

create table if not exists mxembcfi (sr_recno serial, cficodemb text, cfindqemb integer default 0);

create table if not exists mxestcfi (sr_recno serial, cfiproest text, cfitesest text default '',
  cfilocest text);

create table if not exists mxlojcfi (sr_recno serial, cficodloj integer, cfinomloj text);

create table if not exists mxrepcfi (sr_recno serial, cficodrep integer, cfinomrep text);

create table if not exists mxmpecfi (sr_recno serial, cficodmpe integer, cficplmpe text,
  cfipetmpe integer, cfinljmpe integer, cfistampe text, cfidatmpe date, cfihormpe text);

create table if not exists mximacfi (sr_recno serial, cficodima text, cfidirima text,
  cfibinima bytea, cfiseqima integer default 1);

create table if not exists mxcovcfi (sr_recno serial, cfidoccov text, cficodcov text, cfiprocov text);
