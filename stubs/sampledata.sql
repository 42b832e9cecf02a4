-- Patient 10001 (online code 4711) has two visits, 10002 (code 9322) one.
INSERT INTO patientregistration VALUES
('5001', '10001', '4711', 'Asha', '9800000001', '05 Mar 2026', 101, '2603'),
('5002', '10002', '9322', 'Ravi', '9800000002', '17 Apr 2026', 57, '2604'),
('5003', '10001', '4711', 'Asha', '9800000001', '02 Jun 2026', 12, '2606');

INSERT INTO patienttests VALUES
('5001', 'Complete Blood Count', 'Completed', 'http://127.0.0.1:1257/Lims/report.pdf'),
('5001', 'Lipid Profile', 'Pending', NULL),
('5003', 'Blood Sugar', 'Pending', NULL);
