package contentserver

/** The content server of this test run, one for every Robolectric sandbox (see it.calrenex.rep.RepTestRunner). */
object SharedServer {
    val server: ContentServer by lazy {
        ContentServer.start(System.getProperty("content.port")?.toInt() ?: ContentServer.DEFAULT_PORT)
    }
}
