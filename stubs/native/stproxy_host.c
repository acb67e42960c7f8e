/*
 * Stands in for the native program that hosts com.ralvatia.ztj.STProxy: it starts a JVM, gives
 * STProxy its native callbacks (they print what they receive) and drives it through its static
 * c* methods: cStart, cLogin (or cLoginAnon), wait, cAddSubscription for each WATCH name and a
 * few seconds' wait for the answers, with -chat cStartChat and a wait for Enter (the JVM then has
 * a display), cLogout, wait, cStop.
 *
 * Build:  J=$(ls -d /usr/lib/jvm/java-17-openjdk-*); gcc -o stproxy_host stubs/native/stproxy_host.c \
 *           -I$J/include -I$J/include/linux -L$J/lib/server -ljvm -Wl,-rpath,$J/lib/server
 * Run:    ./stproxy_host CLASSPATH HOST USER PASSWORD [-chat NAME] [WATCH...]   (or -anon in place of PASSWORD)
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static volatile int answered;

static void put(JNIEnv *env, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    printf(" \"%s\"", c ? c : "(null)");
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

static void JNICALL JavaException(JNIEnv *env, jobject o, jstring m, jstring d, jstring msg)
{ printf("JavaException"); put(env, m); put(env, d); put(env, msg); printf("\n"); fflush(stdout); }

static void JNICALL StatusUpdate(JNIEnv *env, jobject o, jstring id, jstring name, jstring group,
                                 jint status, jstring descr, jboolean external)
{ printf("StatusUpdate"); put(env, id); put(env, name); put(env, group);
  printf(" %d", status); put(env, descr); printf(" %d\n", external); fflush(stdout); }

static void JNICALL SubscriptionAdded(JNIEnv *env, jobject o, jstring n, jstring r, jstring id)
{ printf("SubscriptionAdded"); put(env, n); put(env, r); put(env, id); printf("\n"); fflush(stdout); }

static void JNICALL SubscriptionRemoved(JNIEnv *env, jobject o, jstring n, jstring r, jstring id)
{ printf("SubscriptionRemoved"); put(env, n); put(env, r); put(env, id); printf("\n"); fflush(stdout); }

static void JNICALL ResolveFailed(JNIEnv *env, jobject o, jstring n, jint reason)
{ printf("ResolveFailed"); put(env, n); printf(" 0x%x\n", reason); fflush(stdout); }

static void JNICALL LoggedIn(JNIEnv *env, jobject o, jstring id, jstring name, jint status, jstring descr)
{ printf("LoggedIn"); put(env, id); put(env, name); printf(" %d", status); put(env, descr);
  printf("\n"); fflush(stdout); answered = 1; }

static void JNICALL LogInFailed(JNIEnv *env, jobject o, jint reason)
{ printf("LogInFailed 0x%x\n", reason); fflush(stdout); answered = 1; }

static void JNICALL LoggedOut(JNIEnv *env, jobject o)
{ printf("LoggedOut\n"); fflush(stdout); answered = 1; }

static JNINativeMethod natives[] = {
    {"JavaException", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", (void *)JavaException},
    {"StatusUpdate", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Z)V", (void *)StatusUpdate},
    {"SubscriptionAdded", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", (void *)SubscriptionAdded},
    {"SubscriptionRemoved", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", (void *)SubscriptionRemoved},
    {"ResolveFailed", "(Ljava/lang/String;I)V", (void *)ResolveFailed},
    {"LoggedIn", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V", (void *)LoggedIn},
    {"LogInFailed", "(I)V", (void *)LogInFailed},
    {"LoggedOut", "()V", (void *)LoggedOut},
};

/* Waits up to ten seconds for a login callback. */
static void wait_answer(void)
{
    for (int i = 0; i < 100 && !answered; i++)
        usleep(100000);
    answered = 0;
}

int main(int argc, char **argv)
{
    if (argc < 5) {
        fprintf(stderr, "usage: %s CLASSPATH HOST USER PASSWORD|-anon [-chat NAME] [WATCH...]\n", argv[0]);
        return 2;
    }
    const char *chat = argc > 6 && strcmp(argv[5], "-chat") == 0 ? argv[6] : NULL;
    int first = chat ? 7 : 5;
    char cp[8192];
    snprintf(cp, sizeof cp, "-Djava.class.path=%s", argv[1]);
    JavaVMOption opt[] = {{cp, NULL}, {"-Djava.awt.headless=true", NULL}};
    JavaVMInitArgs args = {JNI_VERSION_1_8, chat ? 1 : 2, opt, JNI_FALSE};
    JavaVM *jvm;
    JNIEnv *env;
    if (JNI_CreateJavaVM(&jvm, (void **)&env, &args) != JNI_OK) {
        fprintf(stderr, "cannot create the JVM\n");
        return 1;
    }
    jclass c = (*env)->FindClass(env, "com/ralvatia/ztj/STProxy");
    if (!c || (*env)->RegisterNatives(env, c, natives, sizeof natives / sizeof natives[0]) != 0) {
        (*env)->ExceptionDescribe(env);
        return 1;
    }
    jmethodID start = (*env)->GetStaticMethodID(env, c, "cStart", "()I");
    jmethodID login = (*env)->GetStaticMethodID(env, c, "cLogin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I");
    jmethodID anon = (*env)->GetStaticMethodID(env, c, "cLoginAnon", "(Ljava/lang/String;Ljava/lang/String;)I");
    jmethodID logout = (*env)->GetStaticMethodID(env, c, "cLogout", "()I");
    jmethodID sub = (*env)->GetStaticMethodID(env, c, "cAddSubscription", "(Ljava/lang/String;)I");
    jmethodID stop = (*env)->GetStaticMethodID(env, c, "cStop", "()V");
    jmethodID startChat = (*env)->GetStaticMethodID(env, c, "cStartChat", "(Ljava/lang/String;)I");
    jstring host = (*env)->NewStringUTF(env, argv[2]), user = (*env)->NewStringUTF(env, argv[3]);

    printf("cStart -> %d\n", (*env)->CallStaticIntMethod(env, c, start));
    if (strcmp(argv[4], "-anon") == 0)
        printf("cLoginAnon -> %d\n", (*env)->CallStaticIntMethod(env, c, anon, host, user));
    else
        printf("cLogin -> %d\n", (*env)->CallStaticIntMethod(env, c, login, host, user,
                                                             (*env)->NewStringUTF(env, argv[4])));
    fflush(stdout);
    wait_answer();
    for (int i = first; i < argc; i++) {
        printf("cAddSubscription \"%s\" -> %d\n", argv[i],
               (*env)->CallStaticIntMethod(env, c, sub, (*env)->NewStringUTF(env, argv[i])));
        fflush(stdout);
    }
    if (argc > first)
        sleep(3);
    if (chat) {
        printf("cStartChat \"%s\" -> %d\n", chat,
               (*env)->CallStaticIntMethod(env, c, startChat, (*env)->NewStringUTF(env, chat)));
        printf("press Enter to log out\n");
        fflush(stdout);
        getchar();
    }
    jint r = (*env)->CallStaticIntMethod(env, c, logout);
    printf("cLogout -> %d\n", r);
    fflush(stdout);
    if (r == 0)
        wait_answer();
    (*env)->CallStaticVoidMethod(env, c, stop);
    printf("cStop\n");
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    return 0;
}
