package ai.ralvolia.network

/** The HTTP methods the endpoints use; [rawValue] is the method token sent on the wire. */
enum class HttpMethod(val rawValue: String) {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    PATCH("PATCH"),
    DELETE("DELETE"),
}
