#!/usr/bin/env bash
# Installs MariaDB and Redis from Debian's packages when missing, starts both on this machine,
# creates the database user of config/config.properties and loads the schema. Run it as root; it
# can be run again.
set -e
cd "$(dirname "$0")"
prop() { sed -n "s/^$1=//p" config/config.properties; }

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server redis-server
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &
	for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

export REDISCLI_AUTH=$(prop redis.password)
if [ "$(redis-cli -p "$(prop redis.port)" ping 2>/dev/null)" != PONG ]; then
	redis-server --bind 127.0.0.1 --port "$(prop redis.port)" --requirepass "$REDISCLI_AUTH" --daemonize yes
	for i in $(seq 30); do [ "$(redis-cli -p "$(prop redis.port)" ping 2>/dev/null)" = PONG ] && break; sleep 1; done
fi

mariadb <<SQL
CREATE USER IF NOT EXISTS '$(prop jdbc.username)'@'localhost';
SET PASSWORD FOR '$(prop jdbc.username)'@'localhost' = PASSWORD('$(prop jdbc.password)');
GRANT ALL ON db_account.* TO '$(prop jdbc.username)'@'localhost';
GRANT ALL ON db_room.* TO '$(prop jdbc.username)'@'localhost';
SQL
mariadb < src/main/resources/schema.sql
echo "MariaDB and Redis ready"
