/*
 * Holds the values needed to start a verification and assembles them through a mutable builder
 * obtained from builder(), since the private constructor allows no other way in. Each builder
 * setter stores one value and returns the same builder via apply, so calls chain in any order and
 * a later call overwrites an earlier one. build() checks the five required values, then copies
 * them together with the optional title into a new request whose properties cannot be reassigned.
 * The title is the only value that may stay null.
 */
package ru.obretec.ebs.sdk.adapter.request

import ru.obretec.ebs.sdk.adapter.VerificationHelper

/**
 * Информация для запуска проверки
 */
class VerificationRequest private constructor(
        /**
         * Наименование ИС
         */
        val infoSystem: String,
        /**
         * URL адаптера
         */
        val adapterUri: String,
        /**
         * ИД ДБО системы
         */
        val sid: String,
        /**
         * URL электронного средства
         */
        val dboKoUri: String,
        /**
         * URL открытой части
         */
        val dboKoPublicUri: String,
        /**
         * Заголовок
         */
        val title: String?
) {

    /**
     * Построитель запроса на проверку.
     */
    class Builder {
        /**
         * Наименование ИС
         */
        private var infoSystem: String? = null
        /**
         * URL адаптера
         */
        private var adapterUri: String? = null
        /**
         * ИД ДБО системы
         */
        private var sid: String? = null
        /**
         * URL электронного средства
         */
        private var dboKoUri: String? = null
        /**
         * URL открытой части
         */
        private var dboKoPublicUri: String? = null
        /**
         * Заголовок
         */
        private var title: String? = null

        /**
         * Буилдит запрос.
         */
        fun build(): VerificationRequest {
            // Each required value is checked in a fixed order: infoSystem, adapterUri, sid,
            // dboKoUri, dboKoPublicUri. Its field name constant is passed alongside it, so the
            // check can tell which field it concerns.
            VerificationHelper.requireNonNull(INFO_SYSTEM, infoSystem)
            VerificationHelper.requireNonNull(ADAPTER_URI, adapterUri)
            VerificationHelper.requireNonNull(SID, sid)
            VerificationHelper.requireNonNull(DBO_KO_URI, dboKoUri)
            VerificationHelper.requireNonNull(DBO_KO_PUBLIC_URI, dboKoPublicUri)
            // The !! operators throw a NullPointerException if a value is still null at this
            // point. build() does not reset the builder, so calling it again returns a new request
            // with the same values. title is passed through without a check.
            return VerificationRequest(infoSystem!!, adapterUri!!, sid!!,
                    dboKoUri!!, dboKoPublicUri!!, title)
        }

        /**
         * Устанавливает наименование ИС.
         *
         * @param value Наименование ИС
         */
        fun infoSystem(value: String) = apply { this.infoSystem = value }

        /**
         * Устанавливает URL адаптера.
         *
         * @param value URL адаптера
         */
        fun adapterUri(value: String) = apply { this.adapterUri = value }

        /**
         * Устанавливает ИД ДБО системы.
         *
         * @param value ИД ДБО системы
         */
        fun sid(value: String) = apply { this.sid = value }

        /**
         * Устанавливает URL электронного средства.
         *
         * @param value URL электронного средства
         */
        fun dboKoUri(value: String) = apply { this.dboKoUri = value }

        /**
         * Устанавливает URL открытой части.
         *
         * @param value URL открытой части
         */
        fun dboKoPublicUri(value: String) = apply { this.dboKoPublicUri = value }

        /**
         * Устанавливает заголовок.
         *
         * @param value Заголовок
         */
        fun title(value: String?) = apply { this.title = value }

        /**
         * These name constants are used only by build() to label each required field. Each one
         * matches the name of the property it labels.
         */
        private companion object {
            /**
             * Поле "Наименование ИС"
             */
            private const val INFO_SYSTEM = "infoSystem"
            /**
             * Поле "URL адаптера"
             */
            private const val ADAPTER_URI = "adapterUri"
            /**
             * Поле "ИД ДБО системы"
             */
            private const val SID = "sid"
            /**
             * Поле "URL электронного средства"
             */
            private const val DBO_KO_URI = "dboKoUri"
            /**
             * Поле "URL открытой части"
             */
            private const val DBO_KO_PUBLIC_URI = "dboKoPublicUri"
        }
    }

    companion object {
        /**
         * Получает новый построитель запроса на проверку.
         */
        @JvmStatic
        fun builder() = Builder()
    }
}
