CREATE TABLE IF NOT EXISTS modify_history_log (
    id               BIGINT AUTO_INCREMENT PRIMARY KEY,
    table_name       VARCHAR(64),
    table_primary_id VARCHAR(64),
    field_name       VARCHAR(64),
    old_value        TEXT,
    new_value        TEXT,
    creater          VARCHAR(64),
    create_time      DATETIME
);
