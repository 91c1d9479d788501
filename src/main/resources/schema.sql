CREATE TABLE IF NOT EXISTS pull_record (
    id BIGINT NOT NULL PRIMARY KEY,
    requestId VARCHAR(64),
    pullType INT,
    requestParam TEXT,
    completeZipPath VARCHAR(1024),
    pullResultInfo TEXT,
    pullErrorInfo TEXT,
    createTime DATETIME
);

CREATE TABLE IF NOT EXISTS file_download_log (
    id BIGINT NOT NULL PRIMARY KEY,
    fileUrl VARCHAR(2048),
    md5 VARCHAR(32),
    createTime DATETIME,
    INDEX idx_md5 (md5)
);

CREATE TABLE IF NOT EXISTS ferry_task (
    id BIGINT NOT NULL PRIMARY KEY,
    requestId VARCHAR(64),
    packageUrl VARCHAR(1024),
    pullResult VARCHAR(1024),
    taskStatus INT,
    updateTime DATETIME
);
