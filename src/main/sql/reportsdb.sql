CREATE TABLE patientregistration (
    computerno varchar(20) NOT NULL PRIMARY KEY,
    patientno varchar(20),
    onlinecode varchar(20),
    firstname varchar(100),
    mobileno varchar(20),
    sampledate varchar(11),
    labno int,
    labyearmonth varchar(10)
);

CREATE TABLE patienttests (
    computerno varchar(20) REFERENCES patientregistration (computerno),
    testname varchar(100),
    samplerec varchar(20),
    pdfurl varchar(255)
);
GO

CREATE PROCEDURE mobilereportview @computerno varchar(20)
AS
SELECT testname, samplerec, pdfurl FROM patienttests WHERE computerno = @computerno
GO
