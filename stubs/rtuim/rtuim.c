/*
 * Stand-in for the native IM core library "rtuim" behind com.obvovio.rtu.im.CoreImpl and
 * EventsHandleImpl (the real library is not available). It implements every native method of
 * those two classes and talks to the IM part of the server program (stubs/server/stubserver/
 * ImServer.java) over TCP in the small line protocol below.
 *
 * Line protocol: ASCII lines ending in '\n', fields separated by one tab. In string fields a
 * backslash is sent as "\\" and every UTF-16 unit outside 0x20-0x7E as "\uXXXX" (hex). Times are
 * seconds since the epoch. Every request carries an id chosen by the core (the id the Java call
 * returns); the answers to it carry the same id.
 *
 *   client -> server                       server -> client
 *   LOGIN user terminal password version   OK                          login accepted
 *   SEND id to type text (type 0/2)        FAIL reason                 login refused; closes
 *   READ id eventId                        DONE id ok eventId time     result of SEND/DELETE/CLEAR
 *   HISTORY id peer begin end              MSG eventId time from type text    live message
 *     (empty peer: every dialog)           READ eventId                a message was read
 *   STATUS id user                         DELETED eventId time deletedId peer  peer deleted one
 *   DELETE id eventId                      STATUS id user online lastSeen
 *   CLEAR id peer                          HIST id ok / HBEGIN id / HEND id   history job
 *                                          HMSG id eventId time peer type out read text
 *
 * Events handed to Java (event numbers of com.obvovio.rtu.im.EventType): OK -> Online; FAIL,
 * failed connect, lost link and every disconnect() -> Offline; DONE -> TransactionCompleted;
 * MSG -> Message (isNew); READ -> MessageMarkedAsRead; DELETED -> EventDeleted; STATUS ->
 * ContactStatus; HIST -> HistoryRequested; HBEGIN -> HistoryBegin; HMSG -> Message or, for own
 * messages (out 1), MessageSent with transaction id 0 (isNew 0; eventStatus 2 = read for
 * Message, 2 = not yet read by the peer for MessageSent, as PollingTask and TransactionHandler
 * read it); HEND -> HistoryDownloaded.
 *
 * poll() hands over the whole pending chain; setNextEvent reads the link of an event and moves
 * nothing, and each event is freed on its own by deallocate. Calls made while not logged in
 * return 0. Typing and location are not offered by this stand-in (they return 0).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

enum {
    EV_MESSAGE = 1, EV_HISTORY_DOWNLOADED = 6, EV_ONLINE = 10, EV_OFFLINE = 11,
    EV_CONTACT_STATUS = 13, EV_MESSAGE_SENT = 15, EV_TRANSACTION_COMPLETED = 16,
    EV_EVENT_DELETED = 18, EV_HISTORY_REQUESTED = 19, EV_MARKED_AS_READ = 20, EV_HISTORY_BEGIN = 21
};

typedef struct event {
    struct event *next;
    int type, remote_type, is_new, success, status, online;
    jlong event_id, time, tx, job, last_seen, ref;   /* ref: the event marked as read or deleted */
    char *remote, *text;                              /* in wire form */
} event;

typedef struct session {
    unsigned gen;
    char *host, *hello;
    int port;
} session;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static event *head, *tail;      /* pending events, not polled yet */
static int sock = -1;           /* socket of the current session */
static int online;              /* the current session is logged in */
static unsigned gen;            /* current session; older session threads stay silent */
static jlong next_id = 1;
static JavaVM *vm;
static jobject logger;
static int log_level = 5;

static void log_msg(int level, const char *fmt, ...)
{
    JNIEnv *env;
    jobject l = NULL;
    char buf[512];
    va_list ap;

    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return;
    pthread_mutex_lock(&lock);
    if (logger != NULL && level >= log_level)
        l = (*env)->NewLocalRef(env, logger);
    pthread_mutex_unlock(&lock);
    if (l == NULL)
        return;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass c = (*env)->GetObjectClass(env, l);
    jmethodID m = (*env)->GetMethodID(env, c, "message", "(ILjava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, buf);
    if (m != NULL && s != NULL)
        (*env)->CallVoidMethod(env, l, m, (jint) level, s);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, l);
}

/* Java string -> wire form (malloc'd). */
static char *esc(JNIEnv *env, jstring s)
{
    jsize n = s != NULL ? (*env)->GetStringLength(env, s) : 0;
    const jchar *c = s != NULL ? (*env)->GetStringChars(env, s, NULL) : NULL;
    char *out = malloc((size_t) n * 6 + 1), *p = out;

    for (jsize i = 0; i < n; i++) {
        if (c[i] == '\\') {
            *p++ = '\\';
            *p++ = '\\';
        } else if (c[i] >= 0x20 && c[i] < 0x7f) {
            *p++ = (char) c[i];
        } else {
            p += sprintf(p, "\\u%04x", (unsigned) c[i]);
        }
    }
    *p = 0;
    if (c != NULL)
        (*env)->ReleaseStringChars(env, s, c);
    return out;
}

/* Wire form -> Java string; NULL gives "". */
static jstring unesc(JNIEnv *env, const char *s)
{
    size_t n = s != NULL ? strlen(s) : 0;
    jchar *buf = malloc((n + 1) * sizeof(jchar));
    jsize len = 0;
    unsigned v;

    for (size_t i = 0; i < n; i++) {
        if (s[i] == '\\' && s[i + 1] == '\\') {
            buf[len++] = '\\';
            i++;
        } else if (s[i] == '\\' && s[i + 1] == 'u' && i + 5 < n && sscanf(s + i + 2, "%4x", &v) == 1) {
            buf[len++] = (jchar) v;
            i += 5;
        } else {
            buf[len++] = (unsigned char) s[i];
        }
    }
    jstring r = (*env)->NewString(env, buf, len);
    free(buf);
    return r;
}

static event *new_event(int type)
{
    event *e = calloc(1, sizeof *e);
    e->type = type;
    e->time = (jlong) time(NULL);
    return e;
}

static void free_event(event *e)
{
    free(e->remote);
    free(e->text);
    free(e);
}

static void free_session(session *s)
{
    free(s->host);
    free(s->hello);
    free(s);
}

static void queue_locked(event *e)
{
    if (tail != NULL)
        tail->next = e;
    else
        head = e;
    tail = e;
}

/* Leaves the current session without an event of its own; its thread then ends quietly. */
static void end_session_locked(void)
{
    gen++;
    if (sock >= 0)
        shutdown(sock, SHUT_RDWR);
    sock = -1;
    online = 0;
}

static int send_all(int fd, const char *p, size_t n)
{
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w <= 0)
            return -1;
        p += w;
        n -= (size_t) w;
    }
    return 0;
}

static int dial(const char *host, int port)
{
    struct addrinfo hints, *res, *ai;
    char service[16];
    int fd = -1;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0)
        return -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Turns one server line into an event; returns -1 when the session must end. */
static int handle_line(session *s, char *line)
{
    char *f[10];
    int n = 0;
    event *e = NULL;

    while (n < 10 && (f[n] = strsep(&line, "\t")) != NULL)
        n++;
    if (n == 1 && strcmp(f[0], "OK") == 0) {
        e = new_event(EV_ONLINE);
        log_msg(2, "logged in");
    } else if (n == 2 && strcmp(f[0], "FAIL") == 0) {
        log_msg(3, "login refused: %s", f[1]);
        return -1;
    } else if (n == 5 && strcmp(f[0], "DONE") == 0) {
        e = new_event(EV_TRANSACTION_COMPLETED);
        e->tx = atoll(f[1]);
        e->success = atoi(f[2]);
        e->event_id = atoll(f[3]);
        e->time = atoll(f[4]);
        e->is_new = 1;
        e->status = 2;
    } else if (n == 6 && strcmp(f[0], "MSG") == 0) {
        e = new_event(EV_MESSAGE);
        e->event_id = atoll(f[1]);
        e->time = atoll(f[2]);
        e->remote = strdup(f[3]);
        e->remote_type = atoi(f[4]);
        e->text = strdup(f[5]);
        e->is_new = 1;
        e->success = 1;
    } else if (n == 2 && strcmp(f[0], "READ") == 0) {
        e = new_event(EV_MARKED_AS_READ);
        e->ref = atoll(f[1]);
    } else if (n == 5 && strcmp(f[0], "DELETED") == 0) {
        e = new_event(EV_EVENT_DELETED);
        e->event_id = atoll(f[1]);
        e->time = atoll(f[2]);
        e->ref = atoll(f[3]);
        e->remote = strdup(f[4]);
    } else if (n == 5 && strcmp(f[0], "STATUS") == 0) {
        e = new_event(EV_CONTACT_STATUS);
        e->tx = atoll(f[1]);
        e->remote = strdup(f[2]);
        e->online = atoi(f[3]);
        e->last_seen = atoll(f[4]);
    } else if (n == 3 && strcmp(f[0], "HIST") == 0) {
        e = new_event(EV_HISTORY_REQUESTED);
        e->job = atoll(f[1]);
        e->success = atoi(f[2]);
    } else if (n == 2 && strcmp(f[0], "HBEGIN") == 0) {
        e = new_event(EV_HISTORY_BEGIN);
        e->job = atoll(f[1]);
    } else if (n == 9 && strcmp(f[0], "HMSG") == 0) {
        int out = atoi(f[6]), read = atoi(f[7]);
        e = new_event(out ? EV_MESSAGE_SENT : EV_MESSAGE);
        e->job = atoll(f[1]);
        e->event_id = atoll(f[2]);
        e->time = atoll(f[3]);
        e->remote = strdup(f[4]);
        e->remote_type = atoi(f[5]);
        e->text = strdup(f[8]);
        e->success = 1;
        e->status = (out ? !read : read) ? 2 : 1;
    } else if (n == 2 && strcmp(f[0], "HEND") == 0) {
        e = new_event(EV_HISTORY_DOWNLOADED);
        e->job = atoll(f[1]);
    } else {
        log_msg(3, "unexpected line from the server: %s", f[0]);
    }
    if (e != NULL) {
        pthread_mutex_lock(&lock);
        if (s->gen == gen) {
            if (e->type == EV_ONLINE)
                online = 1;
            queue_locked(e);
            e = NULL;
        }
        pthread_mutex_unlock(&lock);
        if (e != NULL)
            free_event(e);
    }
    return 0;
}

static void read_lines(session *s, int fd)
{
    size_t cap = 4096, len = 0;
    char *buf = malloc(cap), *nl;

    for (;;) {
        while ((nl = memchr(buf, '\n', len)) == NULL) {
            if (len == cap)
                buf = realloc(buf, cap *= 2);
            ssize_t r = recv(fd, buf + len, cap - len, 0);
            if (r <= 0) {
                free(buf);
                return;
            }
            len += (size_t) r;
        }
        *nl = 0;
        if (handle_line(s, buf) != 0)
            break;
        len -= (size_t) (nl + 1 - buf);
        memmove(buf, nl + 1, len);
    }
    free(buf);
}

static void *session_main(void *arg)
{
    session *s = arg;
    JNIEnv *env;
    int fd, sent = 0;

    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    log_msg(2, "connecting to %s:%d", s->host, s->port);
    fd = dial(s->host, s->port);
    pthread_mutex_lock(&lock);
    if (fd >= 0 && s->gen == gen) {
        sock = fd;
        sent = send_all(fd, s->hello, strlen(s->hello)) == 0;
    }
    pthread_mutex_unlock(&lock);
    if (fd < 0)
        log_msg(3, "cannot connect to %s:%d", s->host, s->port);
    if (sent)
        read_lines(s, fd);
    pthread_mutex_lock(&lock);
    if (s->gen == gen) {
        sock = -1;
        online = 0;
        queue_locked(new_event(EV_OFFLINE));
    }
    pthread_mutex_unlock(&lock);
    if (fd >= 0)
        close(fd);
    log_msg(2, "session ended");
    free_session(s);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* ---- CoreImpl ---- */

JNIEXPORT void JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeLogin(JNIEnv *env, jobject self,
        jstring login, jint authtype, jstring password, jlong version, jstring homeResource, jint priority)
{
    session *s = calloc(1, sizeof *s);
    char *user = esc(env, login), *pass = esc(env, password);
    pthread_t t;
    pthread_attr_t attr;

    /* login = user, authtype = terminal id, homeResource:priority = IM server host:port */
    s->host = esc(env, homeResource);
    s->port = priority;
    if (asprintf(&s->hello, "LOGIN\t%s\t%d\t%s\t%lld\n", user, (int) authtype, pass, (long long) version) < 0)
        s->hello = strdup("");
    free(user);
    free(pass);
    pthread_mutex_lock(&lock);
    end_session_locked();
    s->gen = gen;
    pthread_mutex_unlock(&lock);
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&t, &attr, session_main, s) != 0) {
        pthread_mutex_lock(&lock);
        queue_locked(new_event(EV_OFFLINE));
        pthread_mutex_unlock(&lock);
        free_session(s);
    }
    pthread_attr_destroy(&attr);
}

JNIEXPORT void JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeDisconnect(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    end_session_locked();
    queue_locked(new_event(EV_OFFLINE));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativePoll(JNIEnv *env, jobject self)
{
    event *e;

    pthread_mutex_lock(&lock);
    e = head;
    head = tail = NULL;
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeSetDebug(JNIEnv *env, jobject self,
        jint level, jobject log)
{
    pthread_mutex_lock(&lock);
    if (logger != NULL)
        (*env)->DeleteGlobalRef(env, logger);
    logger = log != NULL ? (*env)->NewGlobalRef(env, log) : NULL;
    log_level = level;
    pthread_mutex_unlock(&lock);
}

/* Sends "verb id args" (args from fmt) over the logged-in session; returns the id, or 0 when that fails. */
static jlong requestf(const char *verb, const char *fmt, ...)
{
    char *args, *line;
    jlong id = 0;
    va_list ap;

    va_start(ap, fmt);
    if (vasprintf(&args, fmt, ap) < 0)
        args = NULL;
    va_end(ap);
    pthread_mutex_lock(&lock);
    if (args != NULL && online && asprintf(&line, "%s\t%lld\t%s\n", verb, (long long) next_id, args) > 0) {
        if (send_all(sock, line, strlen(line)) == 0)
            id = next_id;
        next_id++;
        free(line);
    }
    pthread_mutex_unlock(&lock);
    free(args);
    return id;
}

JNIEXPORT jlong JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeSendMessage(JNIEnv *env, jobject self,
        jstring remote, jint remoteType, jstring text, jlong listener)
{
    char *to = esc(env, remote), *body = esc(env, text);
    jlong id = requestf("SEND", "%s\t%d\t%s", to, (int) remoteType, body);
    free(to);
    free(body);
    return id;
}

JNIEXPORT jlong JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeMarkAsRead(JNIEnv *env, jobject self,
        jlong rid, jstring remote, jint remoteType)
{
    return requestf("READ", "%lld", (long long) rid);
}

JNIEXPORT jlong JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeLoadHistory(JNIEnv *env, jobject self,
        jstring remote, jint remoteType, jlong begin, jlong end)
{
    char *peer = esc(env, remote);
    jlong id = requestf("HISTORY", "%s\t%lld\t%lld", peer, (long long) begin, (long long) end);
    free(peer);
    return id;
}

JNIEXPORT jlong JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeLoadHistoryByDialogs(JNIEnv *env, jobject self,
        jlong begin, jlong end)
{
    return requestf("HISTORY", "\t%lld\t%lld", (long long) begin, (long long) end);
}

JNIEXPORT jlong JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeRequestStatus(JNIEnv *env, jobject self,
        jstring remote)
{
    char *user = esc(env, remote);
    jlong id = requestf("STATUS", "%s", user);
    free(user);
    return id;
}

JNIEXPORT jlong JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeDeleteEvent(JNIEnv *env, jobject self, jlong rid)
{
    return requestf("DELETE", "%lld", (long long) rid);
}

JNIEXPORT jlong JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeDeleteContactHistory(JNIEnv *env, jobject self,
        jstring remote, jint remoteType)
{
    char *peer = esc(env, remote);
    jlong id = requestf("CLEAR", "%s", peer);
    free(peer);
    return id;
}

JNIEXPORT jlong JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeSendTyping(JNIEnv *env, jobject self,
        jstring remote, jint remoteType)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_obvovio_rtu_im_CoreImpl_nativeSendLocation(JNIEnv *env, jobject self,
        jstring remote, jint remoteType, jdouble lat, jdouble lon)
{
    return 0;
}

/* ---- EventsHandleImpl ---- */

#define EV(p) ((event *) (intptr_t) (p))

/* One accessor of the event at p: Java_..._EventsHandleImpl_native<name> returns value. */
#define EVENT_GETTER(type, name, value) \
    JNIEXPORT type JNICALL Java_com_obvovio_rtu_im_EventsHandleImpl_native##name(JNIEnv *env, jobject self, jlong p) \
    { \
        return value; \
    }

EVENT_GETTER(jlong, SetNextEvent, (jlong) (intptr_t) EV(p)->next)
EVENT_GETTER(jlong, GetEventId, EV(p)->event_id)
EVENT_GETTER(jint, GetEventType, EV(p)->type)
EVENT_GETTER(jstring, GetRemoteId, unesc(env, EV(p)->remote))
EVENT_GETTER(jint, GetRemoteType, EV(p)->remote_type)
EVENT_GETTER(jstring, GetConferenceId, unesc(env, NULL))
EVENT_GETTER(jlong, GetEventTime, EV(p)->time)
EVENT_GETTER(jlong, GetTransactionId, EV(p)->tx)
EVENT_GETTER(jint, IsNew, EV(p)->is_new)
EVENT_GETTER(jstring, GetMessageText, unesc(env, EV(p)->text))
EVENT_GETTER(jlong, GetJobId, EV(p)->job)
EVENT_GETTER(jint, IsSuccess, EV(p)->success)
EVENT_GETTER(jint, GetEventStatus, EV(p)->status)
EVENT_GETTER(jint, GetStatus, EV(p)->online)
EVENT_GETTER(jlong, GetLastSeen, EV(p)->last_seen)
EVENT_GETTER(jlong, GetEventIdMarkedAsRead, EV(p)->ref)
EVENT_GETTER(jlong, GetDeletedEventId, EV(p)->ref)

JNIEXPORT void JNICALL Java_com_obvovio_rtu_im_EventsHandleImpl_nativeDeallocate(JNIEnv *env, jobject self, jlong p)
{
    free_event(EV(p));
}
