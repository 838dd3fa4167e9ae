/* Shared state of libdecipher: the context behind PDB.db, and JNI/SQLite helpers (common.c). */
#ifndef DECIPHER_H
#define DECIPHER_H
#include <jni.h>
#include <sqlite3.h>

enum { KIND_TXT = 1, KIND_VM = 2 };

/* What PDB.db points at: the open app database and which product opened it. */
typedef struct {
	sqlite3 *db;
	int kind;
} dctx;

dctx *ctx_get(JNIEnv *env, jobject obj);          /* NULL when not open */
dctx *ctx_need(JNIEnv *env, jobject obj);         /* NULL after throwing PDBException when not open */
long long ctx_get_long(JNIEnv *env, jobject obj, const char *field); /* a long field of PDB */
void ctx_set_long(JNIEnv *env, jobject obj, const char *field, long long v);
/* Opens (creating) the app database, runs schema on it and stores it in PDB.db, replacing an open
 * one; throws PDBException on failure. */
void ctx_open(JNIEnv *env, jobject obj, jstring path, int kind, int (*schema)(sqlite3 *db));
void ctx_close(JNIEnv *env, jobject obj);         /* idempotent */

/* Throws PDBException with the message (printf style) unless one is pending; returns 0. */
int throw_pdb(JNIEnv *env, const char *fmt, ...);
/* The method of obj's class; NULL with NoSuchMethodError pending. */
jmethodID method_of(JNIEnv *env, jobject obj, const char *name, const char *sig);
/* Modified-UTF-8-safe conversions: a malloc'd real UTF-8 copy of a Java string (NULL for null),
 * or of its UTF-16 units from index from on. */
char *jstr_utf8(JNIEnv *env, jstring s);
char *jstr_utf8_from(JNIEnv *env, jstring s, jsize from);
/* A Java String from real UTF-8 (NULL for NULL); emoji and invalid bytes handled. */
jstring utf8_jstr(JNIEnv *env, const char *s);

/* SQLite: sqlite3_exec logging failures; a prepared statement or NULL (logged). */
int db_run(sqlite3 *db, const char *sql);
sqlite3_stmt *db_prep(sqlite3 *db, const char *sql);
/* Steps a write statement (NULL allowed), finalizes it; returns the rows changed, or -1 after
 * throwing PDBException. */
int db_done(JNIEnv *env, sqlite3 *db, sqlite3_stmt *st);
void bind_jstr(JNIEnv *env, sqlite3_stmt *st, int i, jstring s); /* as UTF-8, NULL for null */
jstring col_jstr(JNIEnv *env, sqlite3_stmt *st, int i);

/* devices and phonebook tables, the same shape in sms.sqlite and vm.sqlite (pdb.c, vm.c). */
#define SCHEMA_COMMON \
	"CREATE TABLE IF NOT EXISTS devices(did INTEGER PRIMARY KEY, udid TEXT UNIQUE, name TEXT, version TEXT," \
	" modified INTEGER, type TEXT, number TEXT);" \
	"CREATE TABLE IF NOT EXISTS phonebook(did INTEGER, number TEXT, name TEXT, organization TEXT, img BLOB," \
	" x INTEGER, y INTEGER, w INTEGER, h INTEGER);" \
	"CREATE INDEX IF NOT EXISTS phonebook_did_number ON phonebook(did, number);"
/* Inserts or updates the devices row of udid (modified in ms); returns its did (> 0) or -1. */
long long device_upsert(sqlite3 *db, const char *udid, const char *name, const char *version,
	const char *type, const char *number, long long modified);

/* PDB natives that PDBVM's own reuse: they work on the table of the context's kind (pdb.c). */
JNIEXPORT void JNICALL Java_PDB_deleteThread(JNIEnv *env, jobject o, jlong device, jstring name);
JNIEXPORT void JNICALL Java_PDB_undeleteDeleted(JNIEnv *env, jobject o);
#endif
