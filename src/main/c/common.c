/* JNI and SQLite helpers, and the context kept in PDB.db (see decipher.h). */
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "decipher.h"

static jfieldID field(JNIEnv *env, const char *name)
{
	jclass pdb = (*env)->FindClass(env, "PDB");
	jfieldID f = (*env)->GetFieldID(env, pdb, name, "J");
	(*env)->DeleteLocalRef(env, pdb);
	return f;
}

long long ctx_get_long(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->GetLongField(env, obj, field(env, name));
}

void ctx_set_long(JNIEnv *env, jobject obj, const char *name, long long v)
{
	(*env)->SetLongField(env, obj, field(env, name), (jlong)v);
}

dctx *ctx_get(JNIEnv *env, jobject obj)
{
	return (dctx *)(intptr_t)ctx_get_long(env, obj, "db");
}

dctx *ctx_need(JNIEnv *env, jobject obj)
{
	dctx *c = ctx_get(env, obj);
	if (!c)
		throw_pdb(env, "database not open");
	return c;
}

void ctx_close(JNIEnv *env, jobject obj)
{
	dctx *c = ctx_get(env, obj);
	if (!c)
		return;
	ctx_set_long(env, obj, "db", 0);
	sqlite3_close_v2(c->db);
	free(c);
}

void ctx_open(JNIEnv *env, jobject obj, jstring jpath, int kind, int (*schema)(sqlite3 *db))
{
	char *path = jstr_utf8(env, jpath);
	sqlite3 *db = NULL;
	int rc = path ? sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL) : SQLITE_MISUSE;
	if (rc == SQLITE_OK) {
		sqlite3_busy_timeout(db, 10000);
		rc = schema(db);
	}
	if (rc != SQLITE_OK) {
		throw_pdb(env, "cannot open %s: %s", path ? path : "(null)", db ? sqlite3_errmsg(db) : "no path");
		sqlite3_close(db);
	} else {
		ctx_close(env, obj);
		dctx *c = calloc(1, sizeof *c);
		c->db = db;
		c->kind = kind;
		ctx_set_long(env, obj, "db", (long long)(intptr_t)c);
	}
	free(path);
}

int throw_pdb(JNIEnv *env, const char *fmt, ...)
{
	char msg[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env))
		return 0;
	jclass ex = (*env)->FindClass(env, "PDBException");
	if (ex) {
		(*env)->ThrowNew(env, ex, msg);
		(*env)->DeleteLocalRef(env, ex);
	}
	return 0;
}

jmethodID method_of(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return m;
}

char *jstr_utf8(JNIEnv *env, jstring s)
{
	return s ? jstr_utf8_from(env, s, 0) : NULL;
}

/* UTF-16 to UTF-8, surrogate pairs joined. */
char *jstr_utf8_from(JNIEnv *env, jstring s, jsize from)
{
	jsize n = (*env)->GetStringLength(env, s);
	const jchar *u = (*env)->GetStringChars(env, s, NULL);
	char *o = malloc((size_t)(n - from) * 3 + 1), *p = o;
	for (jsize i = from; i < n; i++) {
		unsigned c = u[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
			c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
		if (c < 0x80)
			*p++ = (char)c;
		else if (c < 0x800) {
			*p++ = (char)(0xC0 | c >> 6);
			*p++ = (char)(0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			*p++ = (char)(0xE0 | c >> 12);
			*p++ = (char)(0x80 | ((c >> 6) & 0x3F));
			*p++ = (char)(0x80 | (c & 0x3F));
		} else {
			*p++ = (char)(0xF0 | c >> 18);
			*p++ = (char)(0x80 | ((c >> 12) & 0x3F));
			*p++ = (char)(0x80 | ((c >> 6) & 0x3F));
			*p++ = (char)(0x80 | (c & 0x3F));
		}
	}
	*p = 0;
	(*env)->ReleaseStringChars(env, s, u);
	return o;
}

/* UTF-8 to UTF-16; a malformed byte becomes U+FFFD. */
jstring utf8_jstr(JNIEnv *env, const char *s)
{
	if (!s)
		return NULL;
	size_t n = strlen(s), k = 0;
	jchar *u = malloc((n + 1) * sizeof(jchar));
	const unsigned char *b = (const unsigned char *)s;
	for (size_t i = 0; i < n;) {
		unsigned c = b[i], need = c < 0x80 ? 0 : (c >> 5) == 6 ? 1 : (c >> 4) == 14 ? 2 : (c >> 3) == 30 ? 3 : 9;
		if (need == 9 || i + need >= n) {
			u[k++] = 0xFFFD;
			i++;
			continue;
		}
		unsigned cp = need == 0 ? c : c & (0x3F >> need);
		size_t j = 1;
		for (; j <= need && (b[i + j] & 0xC0) == 0x80; j++)
			cp = cp << 6 | (b[i + j] & 0x3F);
		if (j <= need) {
			u[k++] = 0xFFFD;
			i++;
			continue;
		}
		i += need + 1;
		if (cp >= 0x10000) {
			cp -= 0x10000;
			u[k++] = (jchar)(0xD800 + (cp >> 10));
			u[k++] = (jchar)(0xDC00 + (cp & 0x3FF));
		} else
			u[k++] = (jchar)cp;
	}
	jstring r = (*env)->NewString(env, u, (jsize)k);
	free(u);
	return r;
}

/* ---- SQLite ---- */

int db_run(sqlite3 *db, const char *sql)
{
	char *err = NULL;
	int rc = sqlite3_exec(db, sql, NULL, NULL, &err);
	if (rc != SQLITE_OK)
		printf("decipher: %s: %s\n", sql, err ? err : "?");
	sqlite3_free(err);
	return rc;
}

sqlite3_stmt *db_prep(sqlite3 *db, const char *sql)
{
	sqlite3_stmt *st = NULL;
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK)
		printf("decipher: %s: %s\n", sql, sqlite3_errmsg(db));
	return st;
}

int db_done(JNIEnv *env, sqlite3 *db, sqlite3_stmt *st)
{
	int rc = st ? sqlite3_step(st) : SQLITE_ERROR;
	sqlite3_finalize(st);
	if (rc != SQLITE_DONE)
		return throw_pdb(env, "sqlite: %s", sqlite3_errmsg(db)) - 1;
	return sqlite3_changes(db);
}

void bind_jstr(JNIEnv *env, sqlite3_stmt *st, int i, jstring s)
{
	char *u = jstr_utf8(env, s);
	if (u)
		sqlite3_bind_text(st, i, u, -1, free);
	else
		sqlite3_bind_null(st, i);
}

jstring col_jstr(JNIEnv *env, sqlite3_stmt *st, int i)
{
	return utf8_jstr(env, (const char *)sqlite3_column_text(st, i));
}

long long device_upsert(sqlite3 *db, const char *udid, const char *name, const char *version,
	const char *type, const char *number, long long modified)
{
	sqlite3_stmt *st = db_prep(db, "INSERT INTO devices(udid, name, version, type, number, modified) VALUES(?,?,?,?,?,?)"
		" ON CONFLICT(udid) DO UPDATE SET name=excluded.name, version=excluded.version, type=excluded.type,"
		" number=excluded.number, modified=max(coalesce(modified, 0), excluded.modified)");
	long long did = -1;
	if (!st)
		return -1;
	sqlite3_bind_text(st, 1, udid ? udid : "", -1, SQLITE_STATIC);
	sqlite3_bind_text(st, 2, name, -1, SQLITE_STATIC);
	sqlite3_bind_text(st, 3, version, -1, SQLITE_STATIC);
	sqlite3_bind_text(st, 4, type, -1, SQLITE_STATIC);
	if (number && *number)
		sqlite3_bind_text(st, 5, number, -1, SQLITE_STATIC);
	sqlite3_bind_int64(st, 6, modified);
	int rc = sqlite3_step(st);
	sqlite3_finalize(st);
	if (rc != SQLITE_DONE || !(st = db_prep(db, "SELECT did FROM devices WHERE udid=?")))
		return -1;
	sqlite3_bind_text(st, 1, udid ? udid : "", -1, SQLITE_STATIC);
	if (sqlite3_step(st) == SQLITE_ROW)
		did = sqlite3_column_int64(st, 0);
	sqlite3_finalize(st);
	return did;
}
