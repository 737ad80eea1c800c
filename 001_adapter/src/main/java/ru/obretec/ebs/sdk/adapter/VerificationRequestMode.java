package ru.obretec.ebs.sdk.adapter;

/**
 * Режим работы адаптера: AUTOMATIC проверяет, установлено ли приложение, и предлагает его
 * установить; CUSTOM запускает запрос сразу.
 */
public enum VerificationRequestMode {
  AUTOMATIC,
  CUSTOM
}
