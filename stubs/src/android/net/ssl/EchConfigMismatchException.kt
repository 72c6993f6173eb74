// Stand-in for the SDK 36 platform class android.net.ssl.EchConfigMismatchException, which the
// SDK 35 jar lacks; only okio's outline class names it. Compile only: nothing creates one.
package android.net.ssl

class EchConfigMismatchException(message: String? = null) : javax.net.ssl.SSLException(message)
