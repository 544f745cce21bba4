/*
 * Stand-in for the native library "dllaes" that capsule.nfc_ble.Ble loads for AESencrypt.
 * The real library and its key are not available; this one does AES-128-ECB with its own
 * fixed key (STUB_KEY) over the input zero-padded to a multiple of 16 bytes, using OpenSSL.
 * The pom builds it into target/native/libdllaes.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

static const unsigned char STUB_KEY[16] = "dllaes-stub-key!";

JNIEXPORT jbyteArray JNICALL Java_capsule_nfc_1ble_Ble_AESencrypt(JNIEnv *env, jclass cls, jbyteArray input)
{
    jsize length = (*env)->GetArrayLength(env, input);
    int padded = (length + 15) / 16 * 16;
    unsigned char *plain = calloc(padded ? padded : 1, 1);
    unsigned char *cipher = malloc(padded + 16);
    int written = 0, last = 0;
    (*env)->GetByteArrayRegion(env, input, 0, length, (jbyte *) plain);

    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_EncryptInit_ex(ctx, EVP_aes_128_ecb(), NULL, STUB_KEY, NULL);
    EVP_CIPHER_CTX_set_padding(ctx, 0);
    EVP_EncryptUpdate(ctx, cipher, &written, plain, padded);
    EVP_EncryptFinal_ex(ctx, cipher + written, &last);
    EVP_CIPHER_CTX_free(ctx);

    jbyteArray result = (*env)->NewByteArray(env, written + last);
    (*env)->SetByteArrayRegion(env, result, 0, written + last, (jbyte *) cipher);
    free(plain);
    free(cipher);
    return result;
}
