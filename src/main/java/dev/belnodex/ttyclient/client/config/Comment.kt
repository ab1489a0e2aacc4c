package dev.belnodex.ttyclient.client.config

/** Written as `//` lines above the field's key by [CommentedJsonWriter], one line each. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Comment(vararg val lines: String)
