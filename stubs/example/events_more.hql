-- A new ingestion directory for a second incremental text export.
ALTER TABLE sales.events ADD PARTITION (ziw_ingested_timestamp='1704276000000')
    LOCATION '${system:user.dir}/target/standin/text/events/csv/1704276000000';
INSERT INTO sales.events PARTITION (ziw_ingested_timestamp='1704276000000') VALUES (4, 'open', 9.00);
