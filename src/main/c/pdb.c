/* The text-message store (sms.sqlite) and file helpers: the Java_PDB_* natives except carving. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "decipher.h"

#define SCHEMA_TXT \
	"CREATE TABLE IF NOT EXISTS txt(uid INTEGER PRIMARY KEY, did INTEGER, mid INTEGER, orig_mid INTEGER," \
	" other TEXT, incoming INTEGER, date INTEGER, msg TEXT, preview TEXT, picture TEXT," \
	" chat_sender TEXT, service TEXT, account TEXT, guid TEXT);"
#define INDEX_TXT \
	"CREATE INDEX IF NOT EXISTS txt_did_other ON txt(did, other);" \
	"CREATE UNIQUE INDEX IF NOT EXISTS txt_did_guid ON txt(did, guid);" \
	"CREATE TEMP TABLE IF NOT EXISTS stage(did INTEGER, mid INTEGER, uid INTEGER);"
/* ASCII whitespace (space, \t \n \v \f \r), for comparing stored texts with trimmed recovered texts. */
#define TRIMMED "trim(msg, char(32,9,10,11,12,13))"

static const char *txt_cols[] = {"did INTEGER", "mid INTEGER", "orig_mid INTEGER", "other TEXT", "incoming INTEGER",
	"date INTEGER", "msg TEXT", "preview TEXT", "picture TEXT", "chat_sender TEXT", "service TEXT", "account TEXT",
	"guid TEXT", NULL};
static const char *dev_cols[] = {"udid TEXT", "name TEXT", "version TEXT", "modified INTEGER", "type TEXT", "number TEXT", NULL};
static const char *pb_cols[] = {"did INTEGER", "number TEXT", "name TEXT", "organization TEXT", "img BLOB",
	"x INTEGER", "y INTEGER", "w INTEGER", "h INTEGER", NULL};

/* 1 when the query with one or two text parameters yields a row. */
static int exists(sqlite3 *db, const char *sql, const char *a, const char *b)
{
	sqlite3_stmt *st = NULL;
	int r = 0;
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) == SQLITE_OK) {
		sqlite3_bind_text(st, 1, a, -1, SQLITE_STATIC);
		if (b)
			sqlite3_bind_text(st, 2, b, -1, SQLITE_STATIC);
		r = sqlite3_step(st) == SQLITE_ROW;
	}
	sqlite3_finalize(st);
	return r;
}

static int has_table(sqlite3 *db, const char *t)
{
	return exists(db, "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", t, NULL);
}

static int has_col(sqlite3 *db, const char *t, const char *c)
{
	return exists(db, "SELECT 1 FROM pragma_table_info(?) WHERE name=? COLLATE NOCASE", t, c);
}

/* Older files: adds the columns ("name TYPE") the table lacks. */
static void add_cols(sqlite3 *db, const char *t, const char **cols)
{
	char name[64], sql[256];
	for (; *cols; cols++) {
		sscanf(*cols, "%63s", name);
		if (!has_col(db, t, name)) {
			snprintf(sql, sizeof sql, "ALTER TABLE %s ADD COLUMN %s", t, *cols);
			db_run(db, sql);
		}
	}
}

static int schema(sqlite3 *db)
{
	int rc = db_run(db, SCHEMA_COMMON SCHEMA_TXT);
	if (rc != SQLITE_OK)
		return rc;
	add_cols(db, "txt", txt_cols);
	add_cols(db, "devices", dev_cols);
	add_cols(db, "phonebook", pb_cols);
	return db_run(db, INDEX_TXT);
}

static const char *tbl(dctx *c)
{
	return c->kind == KIND_VM ? "vm" : "txt";
}

/* Phone numbers keep digits and a leading '+'; e-mails and digit-less values stay as they are. */
static void norm(const char *in, char *out)
{
	const char *s = in;
	char *p = out;
	while (*s == ' ')
		s++;
	if (*s == '+')
		*p++ = '+';
	for (; *s; s++)
		if (*s >= '0' && *s <= '9')
			*p++ = *s;
	*p = 0;
	if (strchr(in, '@') || p == out || (p == out + 1 && *out == '+'))
		strcpy(out, in);
}

static void unformat_fn(sqlite3_context *ctx, int n, sqlite3_value **v)
{
	const char *s = (const char *)sqlite3_value_text(v[0]);
	if (!s) {
		sqlite3_result_null(ctx);
		return;
	}
	char *o = malloc(strlen(s) + 1);
	norm(s, o);
	sqlite3_result_text(ctx, o, -1, free);
}

/* ---- file and stdio helpers ---- */

JNIEXPORT jstring JNICALL Java_PDB_getAppDir(JNIEnv *env, jclass cls)
{
	char buf[4096];
	const char *a = getenv("APPDATA"), *x = getenv("XDG_DATA_HOME"), *h = getenv("HOME");
	if (a && *a)
		return utf8_jstr(env, a);
	if (x && *x)
		return utf8_jstr(env, x);
	snprintf(buf, sizeof buf, "%s/.local/share", h && *h ? h : ".");
	return utf8_jstr(env, buf);
}

JNIEXPORT void JNICALL Java_PDB_remapOut(JNIEnv *env, jclass cls, jstring file)
{
	char *f = jstr_utf8(env, file);
	if (f && freopen(f, "a", stdout))
		dup2(fileno(stdout), 2);
	free(f);
}

JNIEXPORT void JNICALL Java_PDB_flushOut(JNIEnv *env, jclass cls)
{
	fflush(stdout);
	fflush(stderr);
}

JNIEXPORT jboolean JNICALL Java_PDB_hardLinkFileC(JNIEnv *env, jclass cls, jstring src, jstring dst)
{
	char *s = jstr_utf8(env, src), *d = jstr_utf8(env, dst);
	jboolean r = s && d && link(s, d) == 0;
	free(s);
	free(d);
	return r;
}

/* ---- open / close ---- */

JNIEXPORT void JNICALL Java_PDB_close(JNIEnv *env, jobject o)
{
	ctx_close(env, o);
}

JNIEXPORT void JNICALL Java_PDB_open(JNIEnv *env, jobject o, jstring jpath)
{
	ctx_open(env, o, jpath, KIND_TXT, schema);
}

/* ---- syncDB: importing an iPhone sms.db ---- */

typedef struct {
	JNIEnv *env;
	jobject o;
	jmethodID image_info;
	sqlite3 *db;
	sqlite3_stmt *ins, *old, *stage;
	long long did;
} syncer;

typedef struct {
	long long rowid, date;
	int incoming;
	const char *guid, *other, *sender, *service, *account, *text;
} msgrow;

/* Inserts one row unless (did, guid) is there; with attach, stages a row still lacking a picture
 * and reports the attachment through imageInfo. Returns -1 on failure or a pending exception. */
static int put(syncer *s, msgrow *m, int attach, const char *file)
{
	sqlite3_stmt *st = s->ins;
	long long uid = 0;
	sqlite3_bind_int64(st, 1, s->did);
	sqlite3_bind_int64(st, 2, m->rowid);
	sqlite3_bind_text(st, 3, m->other, -1, SQLITE_STATIC);
	sqlite3_bind_int(st, 4, m->incoming);
	sqlite3_bind_int64(st, 5, m->date);
	sqlite3_bind_text(st, 6, m->text ? m->text : "", -1, SQLITE_STATIC);
	sqlite3_bind_text(st, 7, m->sender, -1, SQLITE_STATIC);
	sqlite3_bind_text(st, 8, m->service, -1, SQLITE_STATIC);
	sqlite3_bind_text(st, 9, m->account, -1, SQLITE_STATIC);
	sqlite3_bind_text(st, 10, m->guid, -1, SQLITE_STATIC);
	int rc = sqlite3_step(st);
	sqlite3_reset(st);
	if (rc != SQLITE_DONE)
		return -1;
	if (!attach)
		return 0;
	if (sqlite3_changes(s->db))
		uid = sqlite3_last_insert_rowid(s->db);
	else {
		sqlite3_bind_int64(s->old, 1, s->did);
		sqlite3_bind_text(s->old, 2, m->guid, -1, SQLITE_STATIC);
		if (sqlite3_step(s->old) == SQLITE_ROW)
			uid = sqlite3_column_int64(s->old, 0);
		sqlite3_reset(s->old);
	}
	if (!uid)
		return 0;
	sqlite3_bind_int64(s->stage, 1, s->did);
	sqlite3_bind_int64(s->stage, 2, m->rowid);
	sqlite3_bind_int64(s->stage, 3, uid);
	rc = sqlite3_step(s->stage);
	sqlite3_reset(s->stage);
	if (rc != SQLITE_DONE)
		return -1;
	jstring f = utf8_jstr(s->env, file);
	(*s->env)->CallVoidMethod(s->env, s->o, s->image_info, (jlong)m->rowid, f, NULL);
	if (f)
		(*s->env)->DeleteLocalRef(s->env, f);
	return (*s->env)->ExceptionCheck(s->env) ? -1 : 0;
}

/* Puts the message, then one more row per further attachment (guid "#n", empty text). */
static int put_all(syncer *s, msgrow *m, int nattach, const char **files)
{
	char g[300];
	const char *guid = m->guid;
	if (nattach == 0)
		return m->text ? put(s, m, 0, NULL) : 0;
	for (int n = 0; n < nattach; n++) {
		if (n) {
			snprintf(g, sizeof g, "%s#%d", guid, n);
			m->guid = g;
			m->text = "";
		}
		if (put(s, m, 1, files ? files[n] : NULL) < 0)
			return -1;
	}
	return 0;
}

/* iOS 6+: message/handle/chat/attachment; dates in s (or ns from iOS 11) since 2001. Temp tables
 * (in the source connection) index chats and attachments by message. */
static int sync_new(syncer *s, sqlite3 *src)
{
	int chats = has_table(src, "chat_message_join") && has_table(src, "chat_handle_join") && has_table(src, "chat");
	if (chats)
		db_run(src, "CREATE TEMP TABLE mc AS SELECT message_id AS mid, min(chat_id) AS cid FROM chat_message_join GROUP BY message_id;"
			"CREATE TEMP TABLE cm AS SELECT chat_id AS cid, group_concat(id, '|') AS members FROM (SELECT DISTINCT chj.chat_id, h.id"
			" FROM chat_handle_join chj JOIN handle h ON h.ROWID=chj.handle_id ORDER BY chj.chat_id, h.id) GROUP BY chat_id;"
			"CREATE INDEX temp.mc_i ON mc(mid); CREATE INDEX temp.cm_i ON cm(cid)");
	int atts = has_table(src, "attachment") && has_table(src, "message_attachment_join") &&
		db_run(src, "CREATE TEMP TABLE ma AS SELECT j.message_id AS mid, a.ROWID AS aid, a.filename AS f FROM message_attachment_join j"
			" JOIN attachment a ON a.ROWID=j.attachment_id; CREATE INDEX temp.ma_i ON ma(mid, aid)") == SQLITE_OK;
	char sql[800];
	snprintf(sql, sizeof sql, "SELECT m.ROWID, m.guid, m.text, m.date, m.is_from_me, %s, %s, h.id, %s FROM message m"
		" LEFT JOIN handle h ON h.ROWID=m.handle_id %s ORDER BY m.ROWID",
		has_col(src, "message", "service") ? "m.service" : "NULL",
		has_col(src, "message", "account") ? "m.account" : "NULL",
		chats ? "coalesce(cm.members, c.chat_identifier)" : "NULL",
		chats ? "LEFT JOIN mc ON mc.mid=m.ROWID LEFT JOIN cm ON cm.cid=mc.cid LEFT JOIN chat c ON c.ROWID=mc.cid" : "");
	sqlite3_stmt *q = db_prep(src, sql), *att = atts ? db_prep(src, "SELECT f FROM ma WHERE mid=? ORDER BY aid") : NULL;
	int rc = q ? 0 : -1;
	while (!rc && sqlite3_step(q) == SQLITE_ROW) {
		msgrow m = {0};
		char g[64], *files[64];
		int n = 0;
		const char *hid = (const char *)sqlite3_column_text(q, 7), *grp = (const char *)sqlite3_column_text(q, 8);
		int group = grp && strchr(grp, '|');
		m.rowid = sqlite3_column_int64(q, 0);
		m.guid = (const char *)sqlite3_column_text(q, 1);
		if (!m.guid) {
			snprintf(g, sizeof g, "r%lld", m.rowid);
			m.guid = g;
		}
		m.text = (const char *)sqlite3_column_text(q, 2);
		m.date = sqlite3_column_int64(q, 3);
		if (m.date > 100000000000LL)
			m.date /= 1000000000LL;
		m.incoming = !sqlite3_column_int(q, 4);
		m.service = (const char *)sqlite3_column_text(q, 5);
		m.account = (const char *)sqlite3_column_text(q, 6);
		m.other = group || !hid ? grp : hid;
		m.sender = group && m.incoming ? hid : NULL;
		if (!m.other)
			m.other = "unknown";
		if (att) {
			sqlite3_bind_int64(att, 1, m.rowid);
			while (n < 64 && sqlite3_step(att) == SQLITE_ROW)
				files[n++] = strdup(sqlite3_column_text(att, 0) ? (const char *)sqlite3_column_text(att, 0) : "");
			sqlite3_reset(att);
		}
		rc = put_all(s, &m, n, (const char **)files);
		while (n)
			free(files[--n]);
	}
	sqlite3_finalize(q);
	sqlite3_finalize(att);
	return rc;
}

/* iOS 4-5: message(address, flags, Unix dates), group_member, msg_pieces, iOS 5 madrid_* columns. */
static int sync_old(syncer *s, sqlite3 *src)
{
	char sql[800];
	int groups = has_table(src, "group_member") && has_col(src, "message", "group_id"), pieces = has_table(src, "msg_pieces");
	if (groups)
		db_run(src, "CREATE TEMP TABLE gm AS SELECT group_id AS gid, group_concat(address, '|') AS members FROM (SELECT DISTINCT"
			" group_id, address FROM group_member ORDER BY group_id, address) GROUP BY group_id; CREATE INDEX temp.gm_i ON gm(gid)");
	if (pieces)
		db_run(src, "CREATE TEMP TABLE mp AS SELECT message_id AS mid, group_concat(CASE WHEN content_type LIKE 'text/plain%'"
			" THEN CAST(data AS TEXT) END, char(10)) AS t, sum(content_type NOT LIKE 'text/%' AND content_type NOT LIKE"
			" 'application/smil%') AS n FROM (SELECT * FROM msg_pieces ORDER BY message_id, ROWID) GROUP BY message_id;"
			" CREATE INDEX temp.mp_i ON mp(mid)");
#define COL(c) (has_col(src, "message", c) ? "m." c : "NULL")
	snprintf(sql, sizeof sql, "SELECT m.ROWID, m.address, m.date, %s, m.flags, %s, %s, %s, %s, %s, %s FROM message m %s %s"
		" ORDER BY m.ROWID", pieces ? "coalesce(m.text, mp.t)" : "m.text", groups ? "gm.members" : "NULL",
		COL("is_madrid"), COL("madrid_handle"), COL("madrid_flags"), COL("madrid_account"), pieces ? "mp.n" : "0",
		groups ? "LEFT JOIN gm ON gm.gid=m.group_id" : "", pieces ? "LEFT JOIN mp ON mp.mid=m.ROWID" : "");
#undef COL
	sqlite3_stmt *q = db_prep(src, sql);
	int rc = q ? 0 : -1;
	while (!rc && sqlite3_step(q) == SQLITE_ROW) {
		msgrow m = {0};
		char g[64];
		const char *addr = (const char *)sqlite3_column_text(q, 1), *grp = (const char *)sqlite3_column_text(q, 5);
		int madrid = sqlite3_column_int(q, 6), group = grp && strchr(grp, '|');
		long long raw = sqlite3_column_int64(q, 2);
		m.rowid = sqlite3_column_int64(q, 0);
		snprintf(g, sizeof g, "sms:%lld:%lld", m.rowid, raw);
		m.guid = g;
		m.date = raw > 600000000LL ? raw - 978307200LL : raw;
		m.text = (const char *)sqlite3_column_text(q, 3);
		m.incoming = madrid ? !(sqlite3_column_int(q, 8) & 0x8000) : !(sqlite3_column_int(q, 4) & 1);
		if (madrid && sqlite3_column_text(q, 7))
			addr = (const char *)sqlite3_column_text(q, 7);
		m.other = group ? grp : addr ? addr : grp ? grp : "unknown";
		m.sender = group && m.incoming ? addr : NULL;
		m.service = madrid ? "iMessage" : "SMS";
		m.account = (const char *)sqlite3_column_text(q, 9);
		rc = put_all(s, &m, sqlite3_column_int(q, 10), NULL);
	}
	sqlite3_finalize(q);
	return rc;
}

JNIEXPORT jlong JNICALL Java_PDB_syncDB(JNIEnv *env, jobject o, jstring jpath, jstring judid, jstring jname,
	jstring jtype, jstring jver, jstring jnum, jlong epoch)
{
	dctx *c = ctx_need(env, o);
	if (!c)
		return -1;
	char *path = jstr_utf8(env, jpath), *udid = jstr_utf8(env, judid), *name = jstr_utf8(env, jname),
		*type = jstr_utf8(env, jtype), *ver = jstr_utf8(env, jver), *num = jstr_utf8(env, jnum);
	sqlite3 *src = NULL;
	long long did = -2;
	syncer s = {env, o, method_of(env, o, "imageInfo", "(JLjava/lang/String;Ljava/lang/String;)V"), c->db};
	if (!s.image_info || !path || sqlite3_open_v2(path, &src, SQLITE_OPEN_READWRITE, NULL) != SQLITE_OK) {
		printf("decipher: cannot open %s\n", path ? path : "(null)");
		goto out;
	}
	did = -3;
	if (!has_table(src, "message"))
		goto out;
	if (db_run(c->db, "BEGIN IMMEDIATE") != SQLITE_OK) {
		did = -1;
		goto out;
	}
	s.did = did = device_upsert(c->db, udid, name, ver, type, num, epoch);
	s.ins = db_prep(c->db, "INSERT OR IGNORE INTO txt(did, mid, orig_mid, other, incoming, date, msg, chat_sender, service,"
		" account, guid) VALUES(?1, ?2, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10)");
	s.old = db_prep(c->db, "SELECT uid FROM txt WHERE did=? AND guid=? AND mid>=0 AND picture IS NULL");
	s.stage = db_prep(c->db, "INSERT INTO stage(did, mid, uid) VALUES(?, ?, ?)");
	if (did > 0 && (!s.ins || !s.old || !s.stage ||
			(has_col(src, "message", "address") ? sync_old(&s, src) : sync_new(&s, src)) < 0))
		did = -1;
	sqlite3_finalize(s.ins);
	sqlite3_finalize(s.old);
	sqlite3_finalize(s.stage);
	db_run(c->db, did > 0 ? "COMMIT" : "ROLLBACK");
out:
	if (did < 0 && did != -2 && did != -3 && !(*env)->ExceptionCheck(env))
		printf("decipher: syncDB failed: %s\n", sqlite3_errmsg(c->db));
	sqlite3_close(src);
	free(path);
	free(udid);
	free(name);
	free(type);
	free(ver);
	free(num);
	return did;
}

JNIEXPORT jint JNICALL Java_PDB_syncImage(JNIEnv *env, jobject o, jlong did, jlong mid, jstring preview, jstring real)
{
	dctx *c = ctx_need(env, o);
	sqlite3_stmt *st;
	long long sid = 0, uid = 0;
	if (!c || !(st = db_prep(c->db, "SELECT s.rowid, s.uid FROM stage s JOIN txt t ON t.uid=s.uid"
			" WHERE s.did=? AND s.mid=? AND t.picture IS NULL ORDER BY s.rowid LIMIT 1")))
		return c ? throw_pdb(env, "syncImage") : 0;
	sqlite3_bind_int64(st, 1, did);
	sqlite3_bind_int64(st, 2, mid);
	if (sqlite3_step(st) == SQLITE_ROW) {
		sid = sqlite3_column_int64(st, 0);
		uid = sqlite3_column_int64(st, 1);
	}
	sqlite3_finalize(st);
	if (!uid)
		return 0;
	st = db_prep(c->db, "UPDATE txt SET picture=?, preview=? WHERE uid=?");
	bind_jstr(env, st, 1, real);
	bind_jstr(env, st, 2, preview);
	sqlite3_bind_int64(st, 3, uid);
	int n = db_done(env, c->db, st);
	st = db_prep(c->db, "DELETE FROM stage WHERE rowid=?");
	sqlite3_bind_int64(st, 1, sid);
	sqlite3_step(st);
	sqlite3_finalize(st);
	return n < 0 ? 0 : n;
}

JNIEXPORT void JNICALL Java_PDB_finishSyncImage(JNIEnv *env, jobject o, jlong did)
{
	dctx *c = ctx_get(env, o);
	sqlite3_stmt *st;
	if (!c || !(st = db_prep(c->db, "DELETE FROM stage WHERE did=?")))
		return;
	sqlite3_bind_int64(st, 1, did);
	sqlite3_step(st);
	sqlite3_finalize(st);
}

/* ---- address book ---- */

JNIEXPORT void JNICALL Java_PDB_syncAB(JNIEnv *env, jobject o, jlong did, jstring jab, jstring jabi)
{
	dctx *c = ctx_need(env, o);
	if (!c)
		return;
	char *abp = jstr_utf8(env, jab), *abip = jstr_utf8(env, jabi);
	sqlite3 *ab = NULL, *abi = NULL;
	sqlite3_stmt *q = NULL, *thumb = NULL, *crop = NULL, *ins = NULL;
	if (!abp || sqlite3_open_v2(abp, &ab, SQLITE_OPEN_READONLY, NULL) != SQLITE_OK ||
			!(q = db_prep(ab, "SELECT p.ROWID, nullif(trim(coalesce(p.First, '') || ' ' || coalesce(p.Last, '')), ''),"
				" p.Organization, v.value FROM ABPerson p JOIN ABMultiValue v ON v.record_id=p.ROWID"
				" WHERE v.property IN (3, 4) AND v.value IS NOT NULL"))) {
		printf("decipher: no address book in %s\n", abp ? abp : "(null)");
		goto out;
	}
	if (abip && sqlite3_open_v2(abip, &abi, SQLITE_OPEN_READONLY, NULL) == SQLITE_OK) {
		if (has_table(abi, "ABThumbnailImage"))
			thumb = db_prep(abi, "SELECT data FROM ABThumbnailImage WHERE record_id=? AND format=0 LIMIT 1");
		if (has_table(abi, "ABFullSizeImage"))
			crop = db_prep(abi, "SELECT crop_x, crop_y, crop_width FROM ABFullSizeImage WHERE record_id=? LIMIT 1");
	}
	if (db_run(c->db, "BEGIN IMMEDIATE") != SQLITE_OK)
		goto out;
	ins = db_prep(c->db, "DELETE FROM phonebook WHERE did=?");
	sqlite3_bind_int64(ins, 1, did);
	sqlite3_step(ins);
	sqlite3_finalize(ins);
	ins = db_prep(c->db, "INSERT INTO phonebook(did, number, name, organization, img, x, y, w, h) VALUES(?,?,?,?,?,?,?,?,?)");
	while (ins && sqlite3_step(q) == SQLITE_ROW) {
		long long rec = sqlite3_column_int64(q, 0);
		const char *v = (const char *)sqlite3_column_text(q, 3);
		char *n = malloc(strlen(v) + 1);
		norm(v, n);
		sqlite3_bind_int64(ins, 1, did);
		sqlite3_bind_text(ins, 2, n, -1, free);
		sqlite3_bind_value(ins, 3, sqlite3_column_value(q, 1));
		sqlite3_bind_value(ins, 4, sqlite3_column_value(q, 2));
		if (thumb) {
			sqlite3_bind_int64(thumb, 1, rec);
			if (sqlite3_step(thumb) == SQLITE_ROW)
				sqlite3_bind_value(ins, 5, sqlite3_column_value(thumb, 0));
			sqlite3_reset(thumb);
		}
		if (crop) {
			sqlite3_bind_int64(crop, 1, rec);
			if (sqlite3_step(crop) == SQLITE_ROW) {
				sqlite3_bind_int(ins, 6, sqlite3_column_int(crop, 0));
				sqlite3_bind_int(ins, 7, sqlite3_column_int(crop, 1));
				sqlite3_bind_int(ins, 8, sqlite3_column_int(crop, 2));
				sqlite3_bind_int(ins, 9, sqlite3_column_int(crop, 2));
			}
			sqlite3_reset(crop);
		}
		sqlite3_step(ins);
		sqlite3_reset(ins);
		sqlite3_clear_bindings(ins);
	}
	sqlite3_finalize(ins);
	db_run(c->db, "COMMIT");
out:
	sqlite3_finalize(q);
	sqlite3_finalize(thumb);
	sqlite3_finalize(crop);
	sqlite3_close(ab);
	sqlite3_close(abi);
	free(abp);
	free(abip);
}

/* ---- reading: devices, phonebook, _query, search ---- */

/* Each callback below runs in a local frame of its own, which frees the row's references. */
#define ROW_FRAME 8

JNIEXPORT void JNICALL Java_PDB_devices(JNIEnv *env, jobject o)
{
	dctx *c = ctx_get(env, o);
	sqlite3_stmt *st;
	if (!c || !(st = db_prep(c->db, "SELECT did, udid, name, version, modified, type, number FROM devices ORDER BY did")))
		return;
	jmethodID m = method_of(env, o, "dinfo",
		"(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;)V");
	while (m && sqlite3_step(st) == SQLITE_ROW && (*env)->PushLocalFrame(env, ROW_FRAME) == 0) {
		(*env)->CallVoidMethod(env, o, m, (jlong)sqlite3_column_int64(st, 0), col_jstr(env, st, 1), col_jstr(env, st, 2),
			col_jstr(env, st, 3), (jlong)sqlite3_column_int64(st, 4), col_jstr(env, st, 5), col_jstr(env, st, 6));
		(*env)->PopLocalFrame(env, NULL);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	sqlite3_finalize(st);
}

JNIEXPORT jint JNICALL Java_PDB_countDevices(JNIEnv *env, jobject o)
{
	dctx *c = ctx_get(env, o);
	sqlite3_stmt *st;
	int n = 0;
	if (!c || !(st = db_prep(c->db, "SELECT count(*) FROM devices")))
		return 0;
	if (sqlite3_step(st) == SQLITE_ROW)
		n = sqlite3_column_int(st, 0);
	sqlite3_finalize(st);
	return n;
}

JNIEXPORT void JNICALL Java_PDB_phonebook(JNIEnv *env, jobject o)
{
	dctx *c = ctx_get(env, o);
	sqlite3_stmt *st;
	if (!c || !(st = db_prep(c->db, "SELECT number, name, organization, x, y, w, h, img, did FROM phonebook")))
		return;
	jmethodID m = method_of(env, o, "abinfo", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIII[BI)V");
	while (m && sqlite3_step(st) == SQLITE_ROW && (*env)->PushLocalFrame(env, ROW_FRAME) == 0) {
		jbyteArray img = NULL;
		int len = sqlite3_column_bytes(st, 7);
		if (sqlite3_column_type(st, 7) != SQLITE_NULL && (img = (*env)->NewByteArray(env, len)))
			(*env)->SetByteArrayRegion(env, img, 0, len, (const jbyte *)sqlite3_column_blob(st, 7));
		(*env)->CallVoidMethod(env, o, m, col_jstr(env, st, 0), col_jstr(env, st, 1), col_jstr(env, st, 2),
			sqlite3_column_int(st, 3), sqlite3_column_int(st, 4), sqlite3_column_int(st, 5), sqlite3_column_int(st, 6),
			img, sqlite3_column_int(st, 8));
		(*env)->PopLocalFrame(env, NULL);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	sqlite3_finalize(st);
}

JNIEXPORT void JNICALL Java_PDB__1query(JNIEnv *env, jobject o, jstring dev, jstring name, jboolean type)
{
	dctx *c = ctx_need(env, o);
	sqlite3_stmt *st;
	if (!c || !(st = db_prep(c->db, "SELECT uid, did, other, incoming, date, msg, preview, picture, orig_mid, chat_sender"
			" FROM txt WHERE mid>=0 AND (?1 IS NULL OR did=?1) AND (?2 IS NULL OR other=?2) ORDER BY did, other, date, uid"))) {
		if (c)
			throw_pdb(env, "query: %s", sqlite3_errmsg(c->db));
		return;
	}
	bind_jstr(env, st, 1, dev);
	bind_jstr(env, st, 2, name);
	jmethodID m = method_of(env, o, "process", "(JJLjava/lang/String;ZJLjava/lang/String;"
		"Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;)V");
	while (m && sqlite3_step(st) == SQLITE_ROW && (*env)->PushLocalFrame(env, ROW_FRAME) == 0) {
		(*env)->CallVoidMethod(env, o, m, (jlong)sqlite3_column_int64(st, 0), (jlong)sqlite3_column_int64(st, 1),
			col_jstr(env, st, 2), (jboolean)(sqlite3_column_int(st, 3) != 0), (jlong)sqlite3_column_int64(st, 4),
			col_jstr(env, st, 5), col_jstr(env, st, 6), col_jstr(env, st, 7), (jlong)sqlite3_column_int64(st, 8),
			col_jstr(env, st, 9));
		(*env)->PopLocalFrame(env, NULL);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	sqlite3_finalize(st);
}

/* sinfo per row whose text (voicemail: caller) contains the query, LIKE wildcards escaped; the
 * device goes as the did's text. */
JNIEXPORT void JNICALL Java_PDB_search(JNIEnv *env, jobject o, jstring jq)
{
	dctx *c = ctx_get(env, o);
	char *q = jstr_utf8(env, jq);
	sqlite3_stmt *st;
	if (!c || !q || !(st = db_prep(c->db, c->kind == KIND_VM
			? "SELECT uid, did, 1, other, other, date FROM vm WHERE mid>=0 AND other LIKE ? ESCAPE '\\' ORDER BY date"
			: "SELECT uid, did, incoming, other, msg, date FROM txt WHERE mid>=0 AND msg LIKE ? ESCAPE '\\' ORDER BY date"))) {
		free(q);
		return;
	}
	char *pat = malloc(strlen(q) * 2 + 3), *p = pat;
	*p++ = '%';
	for (char *s = q; *s; s++) {
		if (*s == '%' || *s == '_' || *s == '\\')
			*p++ = '\\';
		*p++ = *s;
	}
	strcpy(p, "%");
	free(q);
	sqlite3_bind_text(st, 1, pat, -1, free);
	jmethodID m = method_of(env, o, "sinfo", "(JLjava/lang/String;ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;J)V");
	while (m && sqlite3_step(st) == SQLITE_ROW && (*env)->PushLocalFrame(env, ROW_FRAME) == 0) {
		jstring other = col_jstr(env, st, 3);
		(*env)->CallVoidMethod(env, o, m, (jlong)sqlite3_column_int64(st, 0), col_jstr(env, st, 1),
			(jboolean)(sqlite3_column_int(st, 2) != 0), other, other, col_jstr(env, st, 4), (jlong)sqlite3_column_int64(st, 5));
		(*env)->PopLocalFrame(env, NULL);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	sqlite3_finalize(st);
}

/* ---- deleting and maintenance ---- */

JNIEXPORT void JNICALL Java_PDB_deleteMessage(JNIEnv *env, jobject o, jlong uid, jlong device)
{
	dctx *c = ctx_need(env, o);
	char sql[96];
	if (!c)
		return;
	snprintf(sql, sizeof sql, "UPDATE %s SET mid=-1 WHERE uid=? AND did=?", tbl(c));
	sqlite3_stmt *st = db_prep(c->db, sql);
	sqlite3_bind_int64(st, 1, uid);
	sqlite3_bind_int64(st, 2, device);
	db_done(env, c->db, st);
}

/* Hides the rows MessagesDict shows as one thread (Util.getShortPhone): other=name, or, for a name
 * of more than 6 UTF-16 units without '@' or an inner '|', other ending in its last 6 outside groups.
 * Also PDBVM.deleteThread, on the vm table. */
JNIEXPORT void JNICALL Java_PDB_deleteThread(JNIEnv *env, jobject o, jlong device, jstring jname)
{
	dctx *c = ctx_need(env, o);
	char sql[160], *name = jstr_utf8(env, jname), *tail = NULL;
	if (!c || !name) {
		free(name);
		return;
	}
	jsize len = (*env)->GetStringLength(env, jname);
	const char *bar = strchr(name, '|');
	if (len > 6 && !strchr(name, '@') && (!bar || bar == name))
		tail = jstr_utf8_from(env, jname, len - 6);
	snprintf(sql, sizeof sql, tail ? "UPDATE %s SET mid=-1 WHERE did=? AND other LIKE '%%' || ? AND other NOT LIKE '%%|%%'"
		: "UPDATE %s SET mid=-1 WHERE did=? AND other=?", tbl(c));
	sqlite3_stmt *st = db_prep(c->db, sql);
	sqlite3_bind_int64(st, 1, device);
	sqlite3_bind_text(st, 2, tail ? tail : name, -1, SQLITE_TRANSIENT);
	free(name);
	free(tail);
	db_done(env, c->db, st);
}

static void exec_on_table(JNIEnv *env, jobject o, const char *fmt)
{
	dctx *c = ctx_need(env, o);
	char sql[200];
	if (!c)
		return;
	snprintf(sql, sizeof sql, fmt, tbl(c));
	db_done(env, c->db, db_prep(c->db, sql));
}

JNIEXPORT void JNICALL Java_PDB_purgeDeleted(JNIEnv *env, jobject o)
{
	exec_on_table(env, o, "DELETE FROM %s WHERE mid=-1");
}

JNIEXPORT void JNICALL Java_PDB_undeleteDeleted(JNIEnv *env, jobject o)
{
	exec_on_table(env, o, "UPDATE %s SET mid=CASE WHEN orig_mid>=0 THEN orig_mid ELSE 0 END WHERE mid=-1");
}

JNIEXPORT void JNICALL Java_PDB_cleanup(JNIEnv *env, jobject o)
{
	dctx *c = ctx_need(env, o);
	if (c)
		db_done(env, c->db, db_prep(c->db, "DELETE FROM phonebook WHERE did NOT IN (SELECT did FROM devices)"));
}

/* ---- recovered messages ---- */

#define MATCH "did=?1 AND other IS ?2 AND " TRIMMED "=?3 AND date=?4 AND (?5<0 OR incoming=?5)"

JNIEXPORT jint JNICALL Java_PDB_count(JNIEnv *env, jobject o, jstring did, jstring name, jstring text, jlong date, jint incoming)
{
	dctx *c = ctx_need(env, o);
	sqlite3_stmt *st;
	int n = 0;
	if (!c || !(st = db_prep(c->db, "SELECT count(*) FROM txt WHERE " MATCH)))
		return c ? throw_pdb(env, "count: %s", sqlite3_errmsg(c->db)) : 0;
	bind_jstr(env, st, 1, did);
	bind_jstr(env, st, 2, name);
	bind_jstr(env, st, 3, text);
	sqlite3_bind_int64(st, 4, date);
	sqlite3_bind_int(st, 5, incoming);
	if (sqlite3_step(st) == SQLITE_ROW)
		n = sqlite3_column_int(st, 0);
	else
		throw_pdb(env, "count: %s", sqlite3_errmsg(c->db));
	sqlite3_finalize(st);
	return n;
}

JNIEXPORT void JNICALL Java_PDB_insertMessage(JNIEnv *env, jobject o, jstring did, jstring num, jstring text, jstring jdate, jint incoming)
{
	dctx *c = ctx_need(env, o);
	if (!c)
		return;
	char *d = jstr_utf8(env, jdate);
	sqlite3_stmt *st = db_prep(c->db, "INSERT INTO txt(did, other, msg, date, incoming, mid, orig_mid)"
		" SELECT ?1, ?2, ?3, ?4, ?5, 0, -1 WHERE NOT EXISTS (SELECT 1 FROM txt WHERE " MATCH ")");
	bind_jstr(env, st, 1, did);
	bind_jstr(env, st, 2, num);
	bind_jstr(env, st, 3, text);
	sqlite3_bind_int64(st, 4, d ? strtoll(d, NULL, 10) : 0);
	sqlite3_bind_int(st, 5, incoming);
	free(d);
	db_done(env, c->db, st);
}

/* One-time upgrade, safe to repeat: schema, duplicate rows, phonebook numbers. */
JNIEXPORT void JNICALL Java_PDB_nastyDBCleanup40(JNIEnv *env, jobject o)
{
	dctx *c = ctx_get(env, o);
	if (!c || schema(c->db) != SQLITE_OK)
		return;
	sqlite3_create_function(c->db, "unformat", 1, SQLITE_UTF8, NULL, unformat_fn, NULL, NULL);
	db_run(c->db, "DELETE FROM txt WHERE uid NOT IN (SELECT min(uid) FROM txt"
		" GROUP BY did, guid, other, date, incoming, msg, picture);"
		"UPDATE phonebook SET number=unformat(number)");
}
