-- New rows for a second incremental run: they touch the days 2024-01-02 and 2024-01-04 only.
INSERT INTO sales.orders VALUES
    (5, 'eve', 42.00, '2024-01-02', '2024-01-04 08:00:00'),
    (6, 'fay', 9.99, '2024-01-04', '2024-01-04 09:00:00');
