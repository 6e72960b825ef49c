CREATE TABLE IF NOT EXISTS example_user (
    user_id     BIGINT PRIMARY KEY,
    user_name   VARCHAR(64),
    email       VARCHAR(128),
    update_time DATETIME
);
