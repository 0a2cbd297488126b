/*
 * The possible dial acknowledgement results, each paired with a fixed lowercase string value.
 */
package cn.brisaren.call

enum class DialAckOutcome(val wireValue: String) {
    ACCEPTED("accepted"),
    REQUIRES_CONFIRMATION("requires_confirmation"),
    REJECTED("rejected"),
    FAILED("failed"),
}
