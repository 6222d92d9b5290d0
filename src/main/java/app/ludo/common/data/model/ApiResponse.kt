package app.ludo.common.data.model

/** The game server's reply: [data] is set when [success] is true. */
data class ApiResponse<T>(val success: Boolean, val data: T?, val message: String? = null)
