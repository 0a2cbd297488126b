/*
 * Wraps a HistoryFailure and reuses its user message and cause as the exception's message and
 * cause.
 */
package cn.brisaren.call

class HistoryMutationRejectedException(val failure: HistoryFailure) : IllegalStateException(failure.userMessage, failure.cause)
