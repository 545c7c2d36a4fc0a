CREATE TABLE IF NOT EXISTS system_config (
	config_key TEXT PRIMARY KEY,
	config_value TEXT NOT NULL DEFAULT ''
);
INSERT OR IGNORE INTO system_config (config_key, config_value) VALUES
	('remember_account', '0'), ('login_account', ''), ('language', '中文'), ('local_version', ''),
	('printer1', ''), ('printer2', ''), ('paper', ''), ('alert_limit', ''), ('queue_limit', ''), ('sound_path', '');
CREATE TABLE IF NOT EXISTS hyper_link (
	slot TEXT PRIMARY KEY,
	item_name TEXT NOT NULL DEFAULT '',
	url TEXT NOT NULL DEFAULT ''
);
INSERT OR IGNORE INTO hyper_link (slot) VALUES ('1'), ('2'), ('3'), ('4'), ('5'), ('6'), ('7'), ('8');
CREATE TABLE IF NOT EXISTS line_friend_group (
	group_id INTEGER PRIMARY KEY AUTOINCREMENT,
	group_name TEXT NOT NULL,
	member_list TEXT NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS line_pic_record (
	uuid TEXT NOT NULL,
	pic_no TEXT NOT NULL,
	pic_sender TEXT NOT NULL,
	pic_name TEXT NOT NULL,
	pic_timestamp TEXT NOT NULL,
	pic_print TEXT NOT NULL DEFAULT '否',
	print_time TEXT NOT NULL DEFAULT '',
	pic_source TEXT NOT NULL DEFAULT 'LINE'
);
CREATE TABLE IF NOT EXISTS line_pic_reget_record (
	uuid TEXT NOT NULL,
	url TEXT NOT NULL,
	pic_name TEXT NOT NULL,
	pic_no TEXT NOT NULL,
	pic_sender TEXT NOT NULL,
	pic_timestamp TEXT NOT NULL
);
