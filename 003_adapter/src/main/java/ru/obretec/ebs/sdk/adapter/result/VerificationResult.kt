/*
 * Carries the outcome of a verification: a state, an optional secret and optional error codes,
 * built through a builder. The builder's state defaults to FAILURE, so a result built without
 * calling state() is never valid. isValid needs both SUCCESS and a secret that is neither null nor
 * empty. toString renders the three values as JSON-shaped text.
 */
package ru.obretec.ebs.sdk.adapter.result

/**
 * Результат проверки.
 */
class VerificationResult private constructor(
    /**
     * Кодированое значение.
     */
    val state: VerificationState,
    /**
     * Значение секрета.
     */
    val secret: String?,
    /**
     * Список кодов ошибок.
     */
    val errors: Array<String>?
) {

    /**
     * Вернёт true если state == 0 и secret не пустой.
     */
    val isValid: Boolean
        get() = state == VerificationState.SUCCESS && !secret.isNullOrEmpty()

    /**
     * Построитель результата.
     */
    class Builder {
        /**
         * Кодированое значение.
         */
        private var state: VerificationState = VerificationState.FAILURE
        /**
         * Значение секрета.
         */
        private var secret: String? = null
        /**
         * Список кодов ошибок.
         */
        private var errors: Array<String>? = null

        /**
         * Буилдит результат.
         */
        fun build() = VerificationResult(state, secret, errors)

        /**
         * Устанавливает кодированое значение.
         *
         * @param value Кодированое значение
         */
        fun state(value: VerificationState) = apply { this.state = value }
        /**
         * Устанавливает значение секрета.
         *
         * @param value Значение секрета
         */
        fun secret(value: String?) = apply { this.secret = value }
        /**
         * Устанавливает список кодов ошибок.
         *
         * @param value Список кодов ошибок
         */
        fun errors(value: Array<String>?) = apply { this.errors = value }
    }

    /**
     * Each call returns a new Builder whose state starts at FAILURE.
     */
    companion object {
        /**
         * Получает новый построитель результата.
         */
        @JvmStatic
        fun builder() = Builder()
    }

    /**
     * state prints as its enum name, for example SUCCESS, not its numeric code.
     */
    override fun toString(): String {
        // A null secret prints as an empty string, never as the word null.
        val secretText = if (secret != null) secret else ""
        // contentToString prints the codes, so ["E1","E2"] becomes [E1, E2]. A null array and an
        // empty array both print as an empty string.
        val errorsText = if (errors != null && errors.isNotEmpty()) errors.contentToString() else ""
        return "{" +
            "\"state\": \"$state\"," +
            "\"secret\": \"$secretText\"," +
            "\"errors\": \"$errorsText\"" +
            "}"
    }
}
