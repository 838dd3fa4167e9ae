/* Shared state of libdecipher: the context behind PDB.db, and JNI helpers (common.c). */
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
void ctx_set(JNIEnv *env, jobject obj, dctx *c);  /* stores the pointer in PDB.db */
long long ctx_get_long(JNIEnv *env, jobject obj, const char *field); /* a long field of PDB */
void ctx_set_long(JNIEnv *env, jobject obj, const char *field, long long v);

/* Throws PDBException with the message (printf style); returns 0 for convenience. */
int throw_pdb(JNIEnv *env, const char *fmt, ...);
/* Modified-UTF-8-safe conversions: a malloc'd real UTF-8 copy of a Java string (NULL for null). */
char *jstr_utf8(JNIEnv *env, jstring s);
/* A Java String from real UTF-8 (NULL for NULL); emoji and invalid bytes handled. */
jstring utf8_jstr(JNIEnv *env, const char *s);

/* devices and phonebook tables, the same shape in sms.sqlite and vm.sqlite (pdb.c, vm.c). */
#define SCHEMA_COMMON \
	"CREATE TABLE IF NOT EXISTS devices(did INTEGER PRIMARY KEY, udid TEXT UNIQUE, name TEXT, version TEXT," \
	" modified INTEGER, type TEXT, number TEXT);" \
	"CREATE TABLE IF NOT EXISTS phonebook(did INTEGER, number TEXT, name TEXT, organization TEXT, img BLOB," \
	" x INTEGER, y INTEGER, w INTEGER, h INTEGER);" \
	"CREATE INDEX IF NOT EXISTS phonebook_did_number ON phonebook(did, number);"
/* Inserts or updates the devices row of udid (modified in ms); returns its did (> 0) or -1. pdb.c */
long long device_upsert(sqlite3 *db, const char *udid, const char *name, const char *version,
	const char *type, const char *number, long long modified);
#endif
