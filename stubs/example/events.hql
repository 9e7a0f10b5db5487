-- Example text-format source: comma-separated files in one directory per ingestion
-- (epoch milliseconds) under <hdfs_path>/csv/, as the text table document describes.
CREATE DATABASE IF NOT EXISTS sales;
DROP TABLE IF EXISTS sales.events;
CREATE EXTERNAL TABLE sales.events (id INT, name STRING, score DECIMAL(10,2))
    PARTITIONED BY (ziw_ingested_timestamp STRING)
    ROW FORMAT DELIMITED FIELDS TERMINATED BY ','
    LOCATION '${system:user.dir}/target/standin/text/events/csv';
ALTER TABLE sales.events ADD PARTITION (ziw_ingested_timestamp='1704103200000')
    LOCATION '${system:user.dir}/target/standin/text/events/csv/1704103200000';
INSERT INTO sales.events PARTITION (ziw_ingested_timestamp='1704103200000') VALUES (1, 'open', 1.50), (2, 'click', 2.25);
ALTER TABLE sales.events ADD PARTITION (ziw_ingested_timestamp='1704189600000')
    LOCATION '${system:user.dir}/target/standin/text/events/csv/1704189600000';
INSERT INTO sales.events PARTITION (ziw_ingested_timestamp='1704189600000') VALUES (3, 'close', 0.75);
