/* Carving of deleted rows out of SQLite files, read as plain bytes: freelist pages, freeblocks and
 * the unallocated gap of table leaf pages. PDB recovery (sms.db message rows), Notes and WhatsApp. */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "decipher.h"

#define MAXC 128

/* The message table's column layout, from the recovery copy's schema. */
typedef struct {
	int n, minc, ios6;
	char cls[MAXC]; /* 'n' rowid alias, 'i' integer, 't' text, 'b' anything */
	int text, date, handle, fromme, addr, flags, madrid, mhandle, mflags;
} layout;

typedef struct carver carver;
typedef int (*region_fn)(carver *cv, const unsigned char *pg, int a, int b, int fb);
struct carver {
	FILE *f;
	unsigned psize, usable, npages;
	JNIEnv *env;
	jobject obj;
	jmethodID mid, mid4; /* raw chunk / byte[] message, iOS 4-5 message */
	layout *L;
};

/* What PDB.recoverDBTemp points at. */
typedef struct {
	sqlite3 *db;
	long long maxh;
} recdb;

static unsigned be(const unsigned char *p, int n)
{
	unsigned v = 0;
	while (n--)
		v = v << 8 | *p++;
	return v;
}

static int read_page(carver *cv, unsigned p, unsigned char *buf)
{
	return fseeko(cv->f, (off_t)(p - 1) * cv->psize, SEEK_SET) == 0 && fread(buf, 1, cv->psize, cv->f) == cv->psize;
}

/* Calls fn for every deleted region of the file; 0 done, -1 not readable as SQLite, 1 stopped. */
static int carve_file(const char *path, region_fn fn, carver *cv)
{
	unsigned char h[100];
	int rc = -1;
	if (!(cv->f = fopen(path, "rb")))
		return -1;
	if (fread(h, 1, 100, cv->f) != 100 || memcmp(h, "SQLite format 3", 16))
		goto out;
	cv->psize = be(h + 16, 2) == 1 ? 65536 : be(h + 16, 2);
	if (cv->psize < 512 || (cv->psize & (cv->psize - 1)))
		goto out;
	cv->usable = cv->psize - h[20];
	fseeko(cv->f, 0, SEEK_END);
	cv->npages = (unsigned)(ftello(cv->f) / cv->psize);
	unsigned char *pg = malloc(cv->psize), *fl = calloc(cv->npages + 1, 1);
	unsigned ptrmap = be(h + 52, 4) ? cv->usable / 5 + 1 : 0;
	/* mark freelist pages: 1 trunk, 2 leaf */
	for (unsigned t = be(h + 32, 4); t >= 1 && t <= cv->npages && !fl[t] && read_page(cv, t, pg); t = be(pg, 4)) {
		fl[t] = 1;
		for (unsigned i = 0, n = be(pg + 4, 4); i < n && 12 + 4 * i <= cv->usable; i++) {
			unsigned l = be(pg + 8 + 4 * i, 4);
			if (l >= 1 && l <= cv->npages && !fl[l])
				fl[l] = 2;
		}
	}
	rc = 0;
	for (unsigned p = 1; p <= cv->npages && !rc; p++) {
		if ((ptrmap && p >= 2 && (p - 2) % ptrmap == 0) || !read_page(cv, p, pg))
			continue;
		if (fl[p] == 1) {
			unsigned n = be(pg + 4, 4);
			if (n < (cv->usable - 8) / 4)
				rc = fn(cv, pg, 8 + 4 * n, cv->usable, 0);
			continue;
		}
		if (fl[p] == 2) {
			rc = fn(cv, pg, 0, cv->usable, 0);
			continue;
		}
		int o = p == 1 ? 100 : 0;
		if (pg[o] != 13)
			continue;
		unsigned gap = o + 8 + 2 * be(pg + o + 3, 2), cstart = be(pg + o + 5, 2);
		if (!cstart)
			cstart = 65536;
		if (gap < cstart && cstart <= cv->usable)
			rc = fn(cv, pg, gap, cstart, 0);
		for (unsigned fb = be(pg + o + 1, 2), k = 0; !rc && fb && fb + 4 <= cv->usable && k < cv->usable / 4; k++) {
			unsigned sz = be(pg + fb + 2, 2), next = be(pg + fb, 2);
			if (sz < 4 || fb + sz > cv->usable)
				break;
			rc = fn(cv, pg, fb, fb + sz, 1);
			if (next <= fb)
				break;
			fb = next;
		}
	}
	free(pg);
	free(fl);
out:
	fclose(cv->f);
	return rc;
}

/* ---- raw chunks (Notes, WhatsApp) ---- */

static int raw_chunk(carver *cv, const unsigned char *pg, int a, int b, int fb)
{
	JNIEnv *env = cv->env;
	if (fb)
		a += 4;
	int i = a;
	while (i < b && !pg[i])
		i++;
	if (i == b)
		return 0;
	jbyteArray arr = (*env)->NewByteArray(env, b - a);
	if (!arr)
		return 1;
	(*env)->SetByteArrayRegion(env, arr, 0, b - a, (const jbyte *)pg + a);
	(*env)->CallVoidMethod(env, cv->obj, cv->mid, arr);
	(*env)->DeleteLocalRef(env, arr);
	return (*env)->ExceptionCheck(env) ? 1 : 0;
}

static void raw_carve(JNIEnv *env, jobject obj, jstring path, const char *name, const char *sig)
{
	carver cv = { .env = env, .obj = obj, .mid = method_of(env, obj, name, sig) };
	char *p = jstr_utf8(env, path);
	if (cv.mid && p && carve_file(p, raw_chunk, &cv) < 0)
		printf("carve: cannot read %s\n", p);
	free(p);
}

JNIEXPORT void JNICALL Java_WhatsAppRecoverySummary_recoverWAFromFile(JNIEnv *env, jobject obj, jstring file)
{
	raw_carve(env, obj, file, "lostWAMessageCB", "([B)V");
}

JNIEXPORT void JNICALL Java_PDB_genericRecovery(JNIEnv *env, jclass c, jobject closure, jstring path, jstring mtd, jstring sig)
{
	if (!closure || !mtd || !sig)
		return;
	const char *m = (*env)->GetStringUTFChars(env, mtd, NULL), *s = (*env)->GetStringUTFChars(env, sig, NULL);
	raw_carve(env, closure, path, m, s);
	(*env)->ReleaseStringUTFChars(env, mtd, m);
	(*env)->ReleaseStringUTFChars(env, sig, s);
}

/* ---- records of the message table ---- */

static int varint(const unsigned char *p, const unsigned char *e, unsigned long long *v)
{
	unsigned long long x = 0;
	for (int i = 0; i < 9 && p + i < e; i++) {
		if (i == 8) {
			*v = x << 8 | p[i];
			return 9;
		}
		x = x << 7 | (p[i] & 0x7f);
		if (!(p[i] & 0x80)) {
			*v = x;
			return i + 1;
		}
	}
	return 0;
}

static unsigned long long stsize(unsigned long long t)
{
	static const unsigned char s[] = { 0, 1, 2, 3, 4, 6, 8, 8, 0, 0, 0, 0 };
	return t >= 12 ? (t - 12) / 2 : s[t];
}

static int type_ok(char c, unsigned long long t)
{
	switch (c) {
	case 'n': return t == 0;
	case 'i': return t <= 9;
	case 't': return t == 0 || (t >= 13 && (t & 1));
	default: return t != 10 && t != 11;
	}
}

/* Length of the valid UTF-8 text run at s (tabs/newlines allowed, other controls end it). */
static int utf8_run(const unsigned char *s, int n)
{
	int i = 0;
	while (i < n) {
		unsigned c = s[i], k = c < 0x80 ? 0 : (c >> 5) == 6 ? 1 : (c >> 4) == 14 ? 2 : (c >> 3) == 30 ? 3 : 9;
		if (k == 9 || (c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0x7f || i + (int)k >= n)
			break;
		unsigned j = 1;
		while (j <= k && (s[i + j] & 0xC0) == 0x80)
			j++;
		if (j <= k)
			break;
		i += k + 1;
	}
	return i;
}

typedef struct {
	int n;
	unsigned long long ty[MAXC];
	int off[MAXC];
} rec;

/* Serial types of columns k0.. start at p and end at he (0: unknown, read nc columns). Returns the
 * end of the body, or 0 if this is not a whole record of the layout inside [p, lim). */
static int rec_parse(const layout *L, const unsigned char *pg, int p, int he, int k0, int nc, int lim, rec *r)
{
	unsigned long long t, body = 0;
	int k = 0, q = p;
	for (; k < k0; k++)
		r->ty[k] = 0;
	while (he ? q < he : k < nc) {
		int len = k < L->n ? varint(pg + q, pg + lim, &t) : 0;
		if (!len || !type_ok(L->cls[k], t) || stsize(t) > 65536)
			return 0;
		r->ty[k++] = t;
		q += len;
		body += stsize(t);
	}
	if ((he && q != he) || k < L->minc || q + body > (unsigned long long)lim)
		return 0;
	r->n = k;
	for (int i = 0; i < k; i++) {
		r->off[i] = q;
		q += (int)stsize(r->ty[i]);
		if (L->cls[i] == 't' && r->ty[i] && utf8_run(pg + r->off[i], (int)stsize(r->ty[i])) != (int)stsize(r->ty[i]))
			return 0;
	}
	return q;
}

static long long col_int(const unsigned char *pg, const rec *r, int c)
{
	if (c < 0 || c >= r->n)
		return 0;
	unsigned long long t = r->ty[c];
	if (t == 8 || t == 9)
		return t == 9;
	if (t == 7) {
		union { uint64_t u; double d; } x = { ((uint64_t)be(pg + r->off[c], 4) << 32) | be(pg + r->off[c] + 4, 4) };
		return (long long)x.d;
	}
	if (t < 1 || t > 6)
		return 0;
	int n = (int)stsize(t);
	long long v = (signed char)pg[r->off[c]];
	for (int i = 1; i < n; i++)
		v = v << 8 | pg[r->off[c] + i];
	return v;
}

/* A malloc'd NUL-terminated copy of a text column, NULL when absent or empty. */
static char *col_text(const unsigned char *pg, const rec *r, int c)
{
	if (c < 0 || c >= r->n || r->ty[c] < 13 || !(r->ty[c] & 1) || r->ty[c] == 13)
		return NULL;
	int n = (int)stsize(r->ty[c]);
	char *s = malloc(n + 1);
	memcpy(s, pg + r->off[c], n);
	s[n] = 0;
	return s;
}

static int send_bytes(carver *cv, long long handle, const void *b, int n, long long date, int incoming)
{
	JNIEnv *env = cv->env;
	jbyteArray arr = (*env)->NewByteArray(env, n);
	if (!arr)
		return 1;
	(*env)->SetByteArrayRegion(env, arr, 0, n, b);
	(*env)->CallVoidMethod(env, cv->obj, cv->mid, (jlong)handle, arr, (jlong)date, (jint)incoming);
	(*env)->DeleteLocalRef(env, arr);
	return (*env)->ExceptionCheck(env) ? 1 : 0;
}

static int emit(carver *cv, const unsigned char *pg, const rec *r)
{
	const layout *L = cv->L;
	JNIEnv *env = cv->env;
	char *text = col_text(pg, r, L->text);
	int rc = 0;
	if (!text)
		return 0;
	long long date = col_int(pg, r, L->date);
	if (L->ios6) {
		rc = send_bytes(cv, r->ty[L->handle] ? col_int(pg, r, L->handle) : -1, text, (int)strlen(text), date,
				col_int(pg, r, L->fromme) ? 0 : 1);
	} else {
		char *a = col_text(pg, r, L->addr);
		int madrid = col_int(pg, r, L->madrid) == 1;
		if (!a && madrid)
			a = col_text(pg, r, L->mhandle);
		int in = madrid ? !(col_int(pg, r, L->mflags) & 4) : !(col_int(pg, r, L->flags) & 1);
		jstring ja = utf8_jstr(env, a ? a : "Deleted Contact"), jt = utf8_jstr(env, text);
		jobject m = (*env)->CallObjectMethod(env, cv->obj, cv->mid4, ja, jt, (jlong)date, (jint)in);
		(*env)->DeleteLocalRef(env, m);
		(*env)->DeleteLocalRef(env, ja);
		(*env)->DeleteLocalRef(env, jt);
		rc = (*env)->ExceptionCheck(env) ? 1 : 0;
		free(a);
	}
	free(text);
	return rc;
}

/* Text in [a, b) outside any record goes to Java as fragments (direction -1). */
static int fragments(carver *cv, const unsigned char *pg, int a, int b)
{
	while (a < b) {
		int n = utf8_run(pg + a, b - a);
		if (!n) {
			a++;
			continue;
		}
		int s = a, e = a + n, keep = 0, sp = 0;
		while (s < e && pg[s] <= ' ')
			s++;
		while (e > s && pg[e - 1] <= ' ')
			e--;
		/* words, not noise: a space, and at least half letters, spaces or non-ASCII */
		for (int i = s; i < e; i++) {
			unsigned char c = pg[i] | 0x20;
			keep += (c >= 'a' && c <= 'z') || c == ' ' || c >= 0x80;
			sp |= pg[i] == ' ';
		}
		if (e - s >= 8 && sp && keep * 2 >= e - s && send_bytes(cv, -1, pg + s, e - s, 0, -1))
			return 1;
		a += n;
	}
	return 0;
}

/* A record with an intact header (size varint, serial types) at o. */
static int intact(const layout *L, const unsigned char *pg, int o, int b, rec *r)
{
	unsigned long long hs;
	int len = varint(pg + o, pg + b, &hs);
	return len && hs > (unsigned)L->minc && hs <= (unsigned)(9 * L->n + 2) ? rec_parse(L, pg, o + len, o + (int)hs, 0, 0, b, r) : 0;
}

/* A cell whose first 4 bytes (payload length, rowid, perhaps the header size and the rowid's NULL
 * type) a freeblock header overwrote: unless an intact header follows, read the serial types
 * after it blind, preferring a record that fills the freeblock (merged freeblocks hold several). */
static int blind(const layout *L, const unsigned char *pg, int o, int b, rec *r)
{
	int end, sz = o + 8 <= b ? (int)be(pg + o + 2, 2) : 0, next = sz ? (int)be(pg + o, 2) : 0;
	if (sz < 4 + L->minc || (next && next <= o))
		return 0;
	if (o + sz > b) /* the gap may have swallowed part of an old freeblock */
		sz = b - o;
	for (int q = o + 4; q < o + 8; q++)
		if (intact(L, pg, q, b, r))
			return 0;
	for (int exact = 1; exact >= 0; exact--)
		for (int k0 = 0; k0 < 2; k0++)
			for (int nc = L->n; nc >= L->minc; nc--)
				if ((end = rec_parse(L, pg, o + 4, 0, k0, nc, o + sz, r)) && (!exact || end == o + sz))
					return end;
	return 0;
}

static int msg_region(carver *cv, const unsigned char *pg, int a, int b, int fb)
{
	rec r;
	int last = a, o = a, end;
	while (o < b) {
		if ((end = intact(cv->L, pg, o, b, &r)) || (end = blind(cv->L, pg, o, b, &r))) {
			if (fragments(cv, pg, last, o) || emit(cv, pg, &r))
				return 1;
			last = o = end;
		} else
			o++;
	}
	return fragments(cv, pg, last, b);
}

/* The layout of table message, read from the recovery copy; 0 if there is none. */
static int get_layout(sqlite3 *db, layout *L)
{
	sqlite3_stmt *st;
	memset(L, 0, sizeof *L);
	L->text = L->date = L->handle = L->fromme = L->addr = L->flags = L->madrid = L->mhandle = L->mflags = -1;
	if (sqlite3_prepare_v2(db, "PRAGMA table_info(message)", -1, &st, NULL))
		return 0;
	while (sqlite3_step(st) == SQLITE_ROW && L->n < MAXC) {
		const char *nm = (const char *)sqlite3_column_text(st, 1), *ty = (const char *)sqlite3_column_text(st, 2);
		int i = L->n++;
		char c = !ty ? 'b' : sqlite3_strlike("%INT%", ty, 0) == 0 ? 'i' : sqlite3_strlike("%TEXT%", ty, 0) == 0 ? 't' : 'b';
		L->cls[i] = c == 'i' && sqlite3_column_int(st, 5) ? 'n' : c;
		static const char *names[] = { "text", "date", "handle_id", "is_from_me", "address", "flags", "is_madrid", "madrid_handle", "madrid_flags" };
		int *slots[] = { &L->text, &L->date, &L->handle, &L->fromme, &L->addr, &L->flags, &L->madrid, &L->mhandle, &L->mflags };
		for (int k = 0; k < 9; k++)
			if (nm && !sqlite3_stricmp(nm, names[k]))
				*slots[k] = i;
	}
	sqlite3_finalize(st);
	L->ios6 = L->handle >= 0 && L->fromme >= 0;
	int need[] = { L->text, L->date, L->ios6 ? L->handle : L->addr, L->ios6 ? L->fromme : L->flags };
	for (int k = 0; k < 4; k++) {
		if (need[k] < 0)
			return 0;
		if (need[k] + 1 > L->minc)
			L->minc = need[k] + 1;
	}
	return 1;
}

/* ---- PDB natives ---- */

static recdb *rec_get(JNIEnv *env, jobject obj)
{
	return (recdb *)(intptr_t)ctx_get_long(env, obj, "recoverDBTemp");
}

JNIEXPORT void JNICALL Java_PDB_recoverClose(JNIEnv *env, jobject obj)
{
	recdb *r = rec_get(env, obj);
	if (!r)
		return;
	sqlite3_close(r->db);
	free(r);
	ctx_set_long(env, obj, "recoverDBTemp", 0);
}

JNIEXPORT void JNICALL Java_PDB_recoverOpen(JNIEnv *env, jobject obj, jstring path)
{
	Java_PDB_recoverClose(env, obj);
	char *p = jstr_utf8(env, path);
	recdb *r = calloc(1, sizeof *r);
	sqlite3_stmt *st;
	if (!p || sqlite3_open_v2(p, &r->db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_FULLMUTEX, NULL)) {
		throw_pdb(env, "cannot open recovery database %s: %s", p ? p : "(null)", r->db ? sqlite3_errmsg(r->db) : "");
		sqlite3_close(r->db);
		free(r);
		free(p);
		return;
	}
	free(p);
	r->maxh = -1;
	if (!sqlite3_prepare_v2(r->db, "SELECT max(ROWID) FROM handle", -1, &st, NULL)) {
		if (sqlite3_step(st) == SQLITE_ROW && sqlite3_column_type(st, 0) != SQLITE_NULL)
			r->maxh = sqlite3_column_int64(st, 0);
		sqlite3_finalize(st);
	}
	ctx_set_long(env, obj, "recoverDBTemp", (long long)(intptr_t)r);
}

JNIEXPORT jlong JNICALL Java_PDB_lookupMaxHandle(JNIEnv *env, jobject obj)
{
	recdb *r = rec_get(env, obj);
	return r ? r->maxh : -1;
}

JNIEXPORT jstring JNICALL Java_PDB_lookupHandle(JNIEnv *env, jobject obj, jlong id)
{
	recdb *r = rec_get(env, obj);
	sqlite3_stmt *st;
	jstring s = NULL;
	if (!r) {
		throw_pdb(env, "recovery database not open");
		return NULL;
	}
	if (sqlite3_prepare_v2(r->db, "SELECT id FROM handle WHERE ROWID=?", -1, &st, NULL))
		return NULL;
	sqlite3_bind_int64(st, 1, id);
	if (sqlite3_step(st) == SQLITE_ROW && sqlite3_column_type(st, 0) != SQLITE_NULL)
		s = col_jstr(env, st, 0);
	sqlite3_finalize(st);
	return s;
}

JNIEXPORT void JNICALL Java_PDB_recoverFromFile(JNIEnv *env, jobject obj, jstring file, jlong maxHandle, jboolean supportBlind)
{
	recdb *r = rec_get(env, obj);
	layout L;
	if (!r) {
		throw_pdb(env, "recovery database not open");
		return;
	}
	if (!get_layout(r->db, &L))
		return;
	carver cv = { .env = env, .obj = obj, .L = &L };
	if (!(cv.mid = method_of(env, obj, "lostMessageCB", "(J[BJI)V")) ||
			!(cv.mid4 = method_of(env, obj, "lostMessageCB", "(Ljava/lang/String;Ljava/lang/String;JI)LPDB$RecoveredMessage;")))
		return;
	char *p = jstr_utf8(env, file);
	if ((!p || carve_file(p, msg_region, &cv) < 0) && !(*env)->ExceptionCheck(env))
		throw_pdb(env, "cannot read %s as SQLite", p ? p : "(null)");
	free(p);
}
