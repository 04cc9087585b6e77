-- Stand-in: the stub server's copy of its schema files (the app's src/main/assets/migrations/0001_init.sql), served as pending_migrations to a client whose latest_migration is older.
CREATE TABLE migrations (
  id TEXT PRIMARY KEY,
  name TEXT,
  run_on TEXT
);

CREATE TABLE db_metadata (
  key TEXT PRIMARY KEY,
  value TEXT
);

CREATE TABLE deletes (
  table_name TEXT NOT NULL,
  id TEXT NOT NULL,
  PRIMARY KEY (table_name, id)
);

CREATE TABLE words (
  word TEXT NOT NULL,
  language TEXT NOT NULL,
  status INTEGER NOT NULL DEFAULT 0,
  views INTEGER NOT NULL DEFAULT 0,
  created_at TEXT,
  updated_at TEXT,
  dirty INTEGER DEFAULT 0,
  server_seq INTEGER,
  UNIQUE (word, language)
);

CREATE TABLE texts (
  id TEXT PRIMARY KEY,
  title TEXT,
  description TEXT,
  csv_set_id TEXT,
  csv_metadata TEXT,
  read_at TEXT,
  created_at TEXT,
  updated_at TEXT,
  dirty INTEGER DEFAULT 0,
  server_seq INTEGER
);

CREATE TABLE text_books (
  id TEXT PRIMARY KEY,
  title TEXT,
  description TEXT,
  created_at TEXT,
  updated_at TEXT,
  dirty INTEGER DEFAULT 0,
  server_seq INTEGER
);

CREATE TABLE text_chapters (
  id TEXT PRIMARY KEY,
  text_id TEXT REFERENCES texts(id) ON DELETE CASCADE,
  type TEXT,
  title TEXT,
  description TEXT,
  language TEXT,
  lines TEXT,
  audio TEXT,
  read_at TEXT,
  created_at TEXT,
  updated_at TEXT,
  dirty INTEGER DEFAULT 0,
  server_seq INTEGER
);

CREATE TABLE chats (
  id TEXT PRIMARY KEY,
  title TEXT,
  language TEXT,
  context TEXT,
  model TEXT,
  created_at TEXT,
  updated_at TEXT,
  dirty INTEGER DEFAULT 0,
  server_seq INTEGER
);

CREATE TABLE chat_messages (
  id TEXT PRIMARY KEY,
  chat_id TEXT REFERENCES chats(id) ON DELETE CASCADE,
  role TEXT,
  lines TEXT,
  sources TEXT,
  created_at TEXT,
  updated_at TEXT,
  dirty INTEGER DEFAULT 0,
  server_seq INTEGER
);

CREATE TABLE videos (
  id TEXT PRIMARY KEY,
  created_at TEXT,
  updated_at TEXT,
  dirty INTEGER DEFAULT 0,
  server_seq INTEGER
);

CREATE TABLE video_playlists (
  id TEXT PRIMARY KEY,
  created_at TEXT,
  updated_at TEXT,
  dirty INTEGER DEFAULT 0,
  server_seq INTEGER
);

CREATE TABLE video_playlist_items (
  id TEXT PRIMARY KEY,
  created_at TEXT,
  updated_at TEXT,
  dirty INTEGER DEFAULT 0,
  server_seq INTEGER
);

CREATE TABLE wiki_notes (
  id TEXT PRIMARY KEY,
  title TEXT,
  content TEXT,
  assistant_opening TEXT,
  opened_at TEXT,
  dismissed_at TEXT,
  created_at TEXT,
  updated_at TEXT,
  dirty INTEGER DEFAULT 0,
  server_seq INTEGER
);

CREATE TABLE day_videos (
  id TEXT PRIMARY KEY,
  chat_id TEXT,
  status TEXT,
  title TEXT,
  caption TEXT,
  transcript TEXT,
  duration_ms INTEGER,
  error TEXT,
  clean_video_path TEXT,
  seen_at TEXT,
  created_at TEXT,
  updated_at TEXT,
  dirty INTEGER DEFAULT 0,
  server_seq INTEGER
);

CREATE TRIGGER deletes_remove_row AFTER INSERT ON deletes
BEGIN
  DELETE FROM chats WHERE NEW.table_name = 'chats' AND id = NEW.id;
  DELETE FROM chat_messages WHERE NEW.table_name = 'chat_messages' AND id = NEW.id;
  DELETE FROM texts WHERE NEW.table_name = 'texts' AND id = NEW.id;
  DELETE FROM day_videos WHERE NEW.table_name = 'day_videos' AND id = NEW.id;
END;
