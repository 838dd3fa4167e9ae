/* JNI helpers and the context kept in PDB.db (see decipher.h). */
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

void ctx_set(JNIEnv *env, jobject obj, dctx *c)
{
	ctx_set_long(env, obj, "db", (long long)(intptr_t)c);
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

/* UTF-16 to UTF-8, surrogate pairs joined. */
char *jstr_utf8(JNIEnv *env, jstring s)
{
	if (!s)
		return NULL;
	jsize n = (*env)->GetStringLength(env, s);
	const jchar *u = (*env)->GetStringChars(env, s, NULL);
	char *o = malloc((size_t)n * 3 + 1), *p = o;
	for (jsize i = 0; i < n; i++) {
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
