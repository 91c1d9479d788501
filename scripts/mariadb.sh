#!/usr/bin/env bash
# 安装并启动 MariaDB，创建 application.yml 使用的数据库和用户；另装 FTP 测试用的 python3-pyftpdlib；可重复执行
set -e
PKGS=""
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
    PKGS="mariadb-server mariadb-client"
fi
if ! /usr/bin/python3 -c 'import pyftpdlib' >/dev/null 2>&1; then
    PKGS="$PKGS python3-pyftpdlib"
fi
if [ -n "$PKGS" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $PKGS
fi
if ! mysqladmin ping --silent >/dev/null 2>&1; then
    service mariadb start
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS baiduutil DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'baiduutil'@'localhost' IDENTIFIED BY 'baiduutil';
CREATE USER IF NOT EXISTS 'baiduutil'@'127.0.0.1' IDENTIFIED BY 'baiduutil';
GRANT ALL PRIVILEGES ON baiduutil.* TO 'baiduutil'@'localhost';
GRANT ALL PRIVILEGES ON baiduutil.* TO 'baiduutil'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
