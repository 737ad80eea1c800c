package ru.obretec.ebs.sdk.adapter.result

/**
 * Кодированое значение.
 */
enum class VerificationState(val code: Int) {
    /**
     * Успех
     */
    SUCCESS(0),
    /**
     * Неуспех (не ошибки) или ошибка, которую можно ожидать, не нарушая работу логики
     * (TIME_OUT, FAIL_COUNT и т.п.) за исключением от SYSTEM
     */
    FAILURE(1),
    /**
     * Отмена
     */
    CANCEL(2),
    /**
     * Попробовать пройти проверку еще раз
     */
    REPEAT(3)
}
