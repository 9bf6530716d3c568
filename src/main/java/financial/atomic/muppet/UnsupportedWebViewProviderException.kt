/*
 * Thrown when the device's WebView provider lacks what the muppet needs, so no browser can be
 * launched on it.
 */
package financial.atomic.muppet

/**
 * @param reason what the provider lacks, for example "multi-profile-unsupported".
 */
class UnsupportedWebViewProviderException(val reason: String) :
    Exception("Unsupported WebView provider: $reason")
