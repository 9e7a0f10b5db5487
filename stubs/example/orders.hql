-- Example source table: an ORC table with rows over three days.
CREATE DATABASE IF NOT EXISTS sales;
DROP TABLE IF EXISTS sales.orders;
CREATE TABLE sales.orders (id INT, customer STRING, amount DECIMAL(10,2), order_date DATE,
    ziw_updated_timestamp TIMESTAMP) STORED AS ORC;
INSERT INTO sales.orders VALUES
    (1, 'ada', 12.50, '2024-01-01', '2024-01-01 09:00:00'),
    (2, 'bob', 7.25, '2024-01-01', '2024-01-01 10:00:00'),
    (3, 'cy', 100.00, '2024-01-02', '2024-01-02 11:00:00'),
    (4, 'dee', 3.10, '2024-01-03', '2024-01-03 12:00:00');
