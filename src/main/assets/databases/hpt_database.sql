-- Builds hpt_database.db, the hazard-perception video database read by
-- com.lanrizo.hptlibrary.db.VideoDatabase (opened through SQLiteAssetHelper, version 5).
-- Rebuild:  rm -f hpt_database.db && sqlite3 hpt_database.db < hpt_database.sql
-- Plain sample rows: ids 1-20 are CGI clips (1-10 in combined.zip, 11-20 in cgiExtraVideos.zip),
-- ids from 21 are filmed clips; video_name is the entry <video_name>.mp4 in the zip,
-- thumbnail_name a drawable of the app. Times are seconds into the clip; center_x, center_y and
-- inner_radius are fractions of the view width/height.
PRAGMA user_version = 5;

CREATE TABLE videos (
    _id INTEGER PRIMARY KEY,
    video_name TEXT NOT NULL,
    thumbnail_name TEXT,
    frames_per_second REAL,
    original_width INTEGER,
    original_height INTEGER,
    video_length REAL,
    user_score INTEGER DEFAULT 0,
    is_locked INTEGER DEFAULT 1
);

CREATE TABLE red_circles (
    _id INTEGER PRIMARY KEY,
    obstacle_id INTEGER NOT NULL,
    center_x REAL,
    center_y REAL,
    inner_radius REAL,
    time REAL
);

INSERT INTO videos VALUES (1,  'cgi1',  'thumb_cgi1',  25, 1280, 720, 60.0, 0, 0);
INSERT INTO videos VALUES (2,  'cgi2',  'thumb_cgi2',  25, 1280, 720, 58.0, 0, 1);
INSERT INTO videos VALUES (3,  'cgi3',  'thumb_cgi3',  25, 1280, 720, 62.0, 0, 1);
INSERT INTO videos VALUES (11, 'cgi11', 'thumb_cgi11', 25, 1280, 720, 60.0, 0, 1);
INSERT INTO videos VALUES (21, 'clip1', 'thumb_clip1', 25, 1280, 720, 61.0, 0, 0);
INSERT INTO videos VALUES (22, 'clip2', 'thumb_clip2', 25, 1280, 720, 59.0, 0, 1);
INSERT INTO videos VALUES (23, 'clip3', 'thumb_clip3', 25, 1280, 720, 63.0, 0, 1);

INSERT INTO red_circles (obstacle_id, center_x, center_y, inner_radius, time) VALUES
    (1,  0.70, 0.55, 0.03, 20.0), (1,  0.66, 0.56, 0.05, 22.5), (1,  0.60, 0.58, 0.08, 25.0), (1,  0.52, 0.60, 0.12, 27.5),
    (2,  0.30, 0.50, 0.02, 31.0), (2,  0.34, 0.52, 0.04, 33.0), (2,  0.40, 0.55, 0.07, 35.0), (2,  0.46, 0.58, 0.10, 37.0),
    (3,  0.55, 0.45, 0.03, 12.0), (3,  0.53, 0.48, 0.05, 14.0), (3,  0.50, 0.52, 0.08, 16.0),
    (11, 0.80, 0.60, 0.04, 40.0), (11, 0.74, 0.60, 0.06, 42.0), (11, 0.66, 0.61, 0.09, 44.0), (11, 0.58, 0.62, 0.12, 46.0),
    (21, 0.45, 0.50, 0.03, 18.0), (21, 0.47, 0.52, 0.05, 20.0), (21, 0.50, 0.55, 0.08, 22.0), (21, 0.54, 0.58, 0.11, 24.0),
    (22, 0.60, 0.40, 0.02, 27.0), (22, 0.58, 0.44, 0.04, 29.5), (22, 0.55, 0.49, 0.07, 32.0),
    (23, 0.25, 0.55, 0.03, 35.0), (23, 0.30, 0.56, 0.05, 37.0), (23, 0.36, 0.58, 0.08, 39.0), (23, 0.43, 0.60, 0.11, 41.0);
