package com.galbevel.ekran

/**
 * Возврат таблички на экран.
 * Проверяем каждые [CHECK_EVERY_MS]; возвращаем только если табличка скрыта не меньше [RETURN_AFTER_MS].
 */
object ReturnPolicy {
    const val CHECK_EVERY_MS = 30_000L
    /**
     * Hidden at 10_000 ms, it returns once now reaches 190_000. hiddenSince 0 never triggers a
     * return, nor does screen off.
     */
    const val RETURN_AFTER_MS = 180_000L   // 3 минуты

    /**
     * Нужно ли самому вернуть табличку: она скрыта, экран включён и прошло не меньше [RETURN_AFTER_MS].
     * [holdForInstaller] — пока он выставлен, табличку не возвращаем.
     */
    fun shouldReturn(
        visible: Boolean,
        hiddenSince: Long,
        now: Long,
        screenOn: Boolean,
        holdForInstaller: Boolean
    ): Boolean =
        !visible && hiddenSince > 0 && screenOn && !holdForInstaller &&
            now - hiddenSince >= RETURN_AFTER_MS
}
