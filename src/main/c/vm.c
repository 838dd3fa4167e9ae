/* PDBVM natives: the voicemail store vm.sqlite, voicemail.db import, AMR-NB to MP3. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <lame/lame.h>
#include <opencore-amrnb/interf_dec.h>
#include "decipher.h"

#define VM_SCHEMA "CREATE TABLE IF NOT EXISTS vm(uid INTEGER PRIMARY KEY, did INTEGER, mid INTEGER," \
	" orig_mid INTEGER, other TEXT, date INTEGER, audio TEXT, duration INTEGER);" \
	"CREATE INDEX IF NOT EXISTS vm_did_other ON vm(did, other);"

/* Payload bytes of an AMR-NB storage frame by frame type (after its header byte). */
static const int amr_sizes[16] = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };

/* Reads a whole file; NULL if unreadable. */
static unsigned char *slurp(const char *path, long *len)
{
	FILE *f = path ? fopen(path, "rb") : NULL;
	if (!f)
		return NULL;
	unsigned char *b = NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
		b = malloc(*len + 1);
		if (b && fread(b, 1, *len, f) != (size_t)*len) {
			free(b);
			b = NULL;
		}
	}
	fclose(f);
	return b;
}

/* Walks the frames of an AMR-NB file in memory: returns the frame count (-1 if not AMR-NB),
 * decoding into pcm (160 samples per frame) when pcm is given. */
static long amr_frames(const unsigned char *b, long len, short *pcm)
{
	if (len < 6 || memcmp(b, "#!AMR\n", 6))
		return -1;
	void *dec = pcm ? Decoder_Interface_init() : NULL;
	long n = 0;
	for (long p = 6; p < len; n++) {
		int sz = amr_sizes[(b[p] >> 3) & 15];
		if (p + 1 + sz > len)
			break;
		if (dec)
			Decoder_Interface_Decode(dec, b + p, pcm + n * 160, 0);
		p += 1 + sz;
	}
	if (dec)
		Decoder_Interface_exit(dec);
	return n;
}

static int vm_schema(sqlite3 *db)
{
	return db_run(db, SCHEMA_COMMON VM_SCHEMA);
}

JNIEXPORT void JNICALL Java_PDBVM_open(JNIEnv *env, jobject obj, jstring path)
{
	ctx_open(env, obj, path, KIND_VM, vm_schema);
}

JNIEXPORT void JNICALL Java_PDBVM_close(JNIEnv *env, jobject obj)
{
	ctx_close(env, obj);
}

JNIEXPORT void JNICALL Java_PDBVM_deleteThread(JNIEnv *env, jobject obj, jlong did, jstring name)
{
	Java_PDB_deleteThread(env, obj, did, name);
}

/* Deletes the hidden rows and their audio files (and the MP3s made from them). */
JNIEXPORT void JNICALL Java_PDBVM_purgeDeleted(JNIEnv *env, jobject obj)
{
	dctx *c = ctx_need(env, obj);
	sqlite3_stmt *st;
	if (!c || !(st = db_prep(c->db, "SELECT audio FROM vm WHERE mid=-1 AND audio IS NOT NULL")))
		return;
	while (sqlite3_step(st) == SQLITE_ROW) {
		const char *a = (const char *)sqlite3_column_text(st, 0);
		char *mp3 = malloc(strlen(a) + 5), *dot;
		strcpy(mp3, a);
		unlink(a);
		if ((dot = strrchr(mp3, '.')) && !strchr(dot, '/'))
			*dot = 0;
		strcat(mp3, ".mp3");
		if (strcmp(mp3, a))
			unlink(mp3);
		free(mp3);
	}
	sqlite3_finalize(st);
	db_done(env, c->db, db_prep(c->db, "DELETE FROM vm WHERE mid=-1"));
}

JNIEXPORT void JNICALL Java_PDBVM_undeleteDeleted(JNIEnv *env, jobject obj)
{
	Java_PDB_undeleteDeleted(env, obj);
}

/* Imports an iPhone voicemail.db; a voicemail already stored (same did, date, sender, even if
 * hidden) is skipped. Returns the did, or -2 when the file is not a voicemail database. */
JNIEXPORT jlong JNICALL Java_PDBVM_syncDB(JNIEnv *env, jobject obj, jstring path, jstring udid, jstring name,
	jstring type, jstring version, jlong ms)
{
	dctx *c = ctx_need(env, obj);
	if (!c)
		return -1;
	sqlite3 *db = c->db, *src = NULL;
	char *p = jstr_utf8(env, path), *u = jstr_utf8(env, udid), *n = jstr_utf8(env, name),
		*t = jstr_utf8(env, type), *v = jstr_utf8(env, version);
	long long did = device_upsert(db, u, n, v, t, NULL, ms);
	sqlite3_stmt *rd = NULL, *ins = NULL;
	if (did <= 0)
		throw_pdb(env, "cannot store device %s: %s", u ? u : "(null)", sqlite3_errmsg(db));
	else if (sqlite3_open_v2(p, &src, SQLITE_OPEN_READWRITE, NULL) != SQLITE_OK
		|| sqlite3_prepare_v2(src, "SELECT ROWID, date, duration, coalesce(nullif(sender,''),"
			" nullif(callback_num,''), 'Unknown') FROM voicemail ORDER BY ROWID", -1, &rd, NULL) != SQLITE_OK) {
		printf("Voicemail database unreadable: %s\n", src ? sqlite3_errmsg(src) : p ? p : "(null)");
		fflush(stdout);
		did = -2;
	} else if (sqlite3_prepare_v2(db, "INSERT INTO vm(did, mid, orig_mid, other, date, duration)"
			" SELECT ?1, ?2, ?2, ?3, ?4, ?5 WHERE NOT EXISTS"
			" (SELECT 1 FROM vm WHERE did=?1 AND date=?4 AND other=?3)", -1, &ins, NULL) != SQLITE_OK) {
		throw_pdb(env, "%s", sqlite3_errmsg(db));
	} else {
		sqlite3_exec(db, "BEGIN", NULL, NULL, NULL);
		while (sqlite3_step(rd) == SQLITE_ROW) {
			sqlite3_bind_int64(ins, 1, did);
			sqlite3_bind_int64(ins, 2, sqlite3_column_int64(rd, 0));
			sqlite3_bind_text(ins, 3, (const char *)sqlite3_column_text(rd, 3), -1, SQLITE_TRANSIENT);
			sqlite3_bind_int64(ins, 4, sqlite3_column_int64(rd, 1));
			sqlite3_bind_int64(ins, 5, sqlite3_column_int64(rd, 2));
			if (sqlite3_step(ins) != SQLITE_DONE) {
				throw_pdb(env, "%s", sqlite3_errmsg(db));
				break;
			}
			sqlite3_reset(ins);
		}
		sqlite3_exec(db, (*env)->ExceptionCheck(env) ? "ROLLBACK" : "COMMIT", NULL, NULL, NULL);
	}
	sqlite3_finalize(rd);
	sqlite3_finalize(ins);
	sqlite3_close_v2(src);
	free(p); free(u); free(n); free(t); free(v);
	return did;
}

/* Links the backup's <mid>.amr to the newest row of (did, orig_mid=mid) that has no audio file yet. */
JNIEXPORT jint JNICALL Java_PDBVM_syncAudio(JNIEnv *env, jobject obj, jlong did, jlong mid, jstring path)
{
	dctx *c = ctx_need(env, obj);
	sqlite3_stmt *st;
	long long uid = 0;
	if (!c || !(st = db_prep(c->db, "SELECT uid, audio FROM vm WHERE did=? AND orig_mid=? ORDER BY date DESC LIMIT 1")))
		return 0;
	sqlite3_bind_int64(st, 1, did);
	sqlite3_bind_int64(st, 2, mid);
	if (sqlite3_step(st) == SQLITE_ROW) {
		const char *a = (const char *)sqlite3_column_text(st, 1);
		if (!a || access(a, F_OK))
			uid = sqlite3_column_int64(st, 0);
	}
	sqlite3_finalize(st);
	if (!uid)
		return 0;
	st = db_prep(c->db, "UPDATE vm SET audio=? WHERE uid=?");
	bind_jstr(env, st, 1, path);
	sqlite3_bind_int64(st, 2, uid);
	return db_done(env, c->db, st);
}

/* Stores the outgoing greeting (datestr in ms); a greeting with the same audio as a stored one
 * of the device is not added again, and its new copy is removed. */
JNIEXPORT void JNICALL Java_PDBVM_insertMessage(JNIEnv *env, jobject obj, jstring jdid, jstring jname, jstring datestr, jstring path)
{
	dctx *c = ctx_need(env, obj);
	if (!c)
		return;
	sqlite3 *db = c->db;
	char *d = jstr_utf8(env, jdid), *o = jstr_utf8(env, jname), *ds = jstr_utf8(env, datestr), *p = jstr_utf8(env, path);
	long long did = d ? strtoll(d, NULL, 10) : 0, date = ds ? strtoll(ds, NULL, 10) : 0;
	long len = 0, olen, frames;
	unsigned char *b = slurp(p, &len);
	int dup = 0;
	sqlite3_stmt *st = NULL;
	if (date > 100000000000LL)
		date /= 1000;
	if (did <= 0 || !p) {
		throw_pdb(env, "bad greeting device %s", d ? d : "(null)");
		goto done;
	}
	if ((st = db_prep(db, "SELECT audio FROM vm WHERE did=? AND other IS ? AND orig_mid=-1 AND audio IS NOT NULL"))) {
		sqlite3_bind_int64(st, 1, did);
		sqlite3_bind_text(st, 2, o, -1, SQLITE_TRANSIENT);
		while (!dup && b && sqlite3_step(st) == SQLITE_ROW) {
			const char *a = (const char *)sqlite3_column_text(st, 0);
			unsigned char *ob = strcmp(a, p) ? slurp(a, &olen) : NULL;
			dup = ob && olen == len && !memcmp(ob, b, len);
			free(ob);
		}
		sqlite3_finalize(st);
	}
	if (dup) {
		unlink(p);
		goto done;
	}
	frames = b ? amr_frames(b, len, NULL) : -1;
	st = db_prep(db, "INSERT INTO vm(did, mid, orig_mid, other, date, audio, duration) VALUES(?, 0, -1, ?, ?, ?, ?)");
	sqlite3_bind_int64(st, 1, did);
	sqlite3_bind_text(st, 2, o, -1, SQLITE_TRANSIENT);
	sqlite3_bind_int64(st, 3, date);
	sqlite3_bind_text(st, 4, p, -1, SQLITE_TRANSIENT);
	sqlite3_bind_int64(st, 5, frames > 0 ? (frames * 20 + 500) / 1000 : 0);
	db_done(env, db, st);
done:
	free(b); free(d); free(o); free(ds); free(p);
}

/* Calls PDBVM.process for each visible voicemail; null arguments mean no filter on did / other. */
JNIEXPORT void JNICALL Java_PDBVM__1query(JNIEnv *env, jobject obj, jstring device, jstring name, jboolean type)
{
	dctx *c = ctx_need(env, obj);
	sqlite3_stmt *st;
	jmethodID m;
	if (!c || !(m = method_of(env, obj, "process", "(JJLjava/lang/String;JJLjava/lang/String;)V")))
		return;
	if (!(st = db_prep(c->db, "SELECT uid, did, other, date, duration, audio FROM vm WHERE mid>=0"
			" AND (?1 IS NULL OR did=?1) AND (?2 IS NULL OR other=?2) ORDER BY date"))) {
		throw_pdb(env, "%s", sqlite3_errmsg(c->db));
		return;
	}
	bind_jstr(env, st, 1, device);
	bind_jstr(env, st, 2, name);
	while (sqlite3_step(st) == SQLITE_ROW && (*env)->PushLocalFrame(env, 4) == 0) {
		(*env)->CallVoidMethod(env, obj, m, (jlong)sqlite3_column_int64(st, 0), (jlong)sqlite3_column_int64(st, 1),
			col_jstr(env, st, 2), (jlong)sqlite3_column_int64(st, 3), (jlong)sqlite3_column_int64(st, 4), col_jstr(env, st, 5));
		(*env)->PopLocalFrame(env, NULL);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	sqlite3_finalize(st);
}

static void put_le(unsigned char *p, unsigned v, int n)
{
	for (int i = 0; i < n; i++)
		p[i] = (unsigned char)(v >> (8 * i));
}

/* An ID3v2 text frame from a Java string, as UTF-16 with a byte order mark. */
static void tag16(JNIEnv *env, lame_t gf, const char *id, jstring s)
{
	jsize n = s ? (*env)->GetStringLength(env, s) : 0;
	if (n <= 0)
		return;
	unsigned short *u = malloc((n + 2) * sizeof *u);
	u[0] = 0xFEFF;
	(*env)->GetStringRegion(env, s, 0, n, u + 1);
	u[n + 1] = 0;
	id3tag_set_textinfo_utf16(gf, id, u);
	free(u);
}

/* AMR-NB file -> WAV cache + tagged MP3. 0 on success; otherwise non-zero and no MP3 at out. */
JNIEXPORT jint JNICALL Java_PDBVM_amrToMp3(JNIEnv *env, jclass cls, jstring in, jstring out, jstring wav,
	jstring title, jstring contact, jstring desc, jstring year, jstring jpg)
{
	char *ip = jstr_utf8(env, in), *op = jstr_utf8(env, out), *wp = jstr_utf8(env, wav), *jp = jstr_utf8(env, jpg),
		*yr = jstr_utf8(env, year);
	long len = 0, artlen = 0, frames = -1;
	unsigned char *b = slurp(ip, &len), *art = NULL, *mp3 = NULL;
	short *pcm = NULL;
	lame_t gf = NULL;
	FILE *f = NULL;
	int rc = 1;
	if (!b || !op || (frames = amr_frames(b, len, NULL)) <= 0)
		goto done;
	pcm = malloc(frames * 160 * sizeof *pcm);
	amr_frames(b, len, pcm);
	long ns = frames * 160;
	if (wp && (f = fopen(wp, "wb"))) {
		unsigned char h[44];
		memcpy(h, "RIFF\0\0\0\0WAVEfmt \20\0\0\0\1\0\1\0\0\0\0\0\0\0\0\0\2\0\20\0data", 40);
		put_le(h + 4, 36 + ns * 2, 4);
		put_le(h + 24, 8000, 4);
		put_le(h + 28, 16000, 4);
		put_le(h + 40, ns * 2, 4);
		fwrite(h, 1, 44, f);
		for (long i = 0; i < ns; i++) {
			put_le(h, (unsigned short)pcm[i], 2);
			fwrite(h, 1, 2, f);
		}
		fclose(f);
	}
	rc = 2;
	if (!(gf = lame_init()))
		goto done;
	lame_set_in_samplerate(gf, 8000);
	lame_set_num_channels(gf, 1);
	lame_set_mode(gf, MONO);
	lame_set_brate(gf, 32);
	id3tag_init(gf);
	id3tag_add_v2(gf);
	tag16(env, gf, "TIT2", title);
	tag16(env, gf, "TPE1", contact);
	tag16(env, gf, "TALB", desc);
	if (yr && *yr)
		id3tag_set_year(gf, yr);
	/* lame's bitstream buffer holds at most 128 KB of album art */
	if ((art = slurp(jp, &artlen)) && artlen > 0 && artlen < 120000)
		id3tag_set_albumart(gf, (const char *)art, artlen);
	if (lame_init_params(gf) < 0)
		goto done;
	rc = 3;
	if (!(f = fopen(op, "w+b")))
		goto done;
	int cap = 8000 * 5 / 4 + 7200 + 256 * 1024, k = 0;
	mp3 = malloc(cap);
	for (long i = 0; i < ns && k >= 0; i += 8000) {
		int c = ns - i < 8000 ? (int)(ns - i) : 8000;
		k = lame_encode_buffer(gf, pcm + i, pcm + i, c, mp3, cap);
		if (k > 0 && fwrite(mp3, 1, k, f) != (size_t)k)
			k = -1;
	}
	if (k >= 0 && (k = lame_encode_flush(gf, mp3, cap)) > 0 && fwrite(mp3, 1, k, f) != (size_t)k)
		k = -1;
	if (k >= 0) {
		lame_mp3_tags_fid(gf, f);
		rc = 0;
	}
	if (fclose(f) != 0)
		rc = 4;
	if (rc)
		unlink(op);
done:
	if (gf)
		lame_close(gf);
	free(b); free(pcm); free(art); free(mp3);
	free(ip); free(op); free(wp); free(jp); free(yr);
	return rc;
}
