package pro.teldalio.android.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

/**
 * Все настройки пользователя одним объектом. Тема не сериализуется и при
 * восстановлении всегда равна «auto».
 */
@Serializable
data class Settings(
    @Transient
    val theme: String = "auto",             // цвета — локально
    val groups: Boolean = true,             // учитывать группы
    val pinUnread: Boolean = false,         // непрочитанное поверх всего
    val showSystem: Boolean = true,         // системные чаты
    val showDeleted: Boolean = true,        // удаления
    val ai: Boolean = false,                // ИИ
    val days: Int = 7,                      // период ретро 1..30
    val showDeletedContent: Boolean = false,// удалённое содержимое
    val canViewDeletedContent: Boolean = false, // флаг can_view_deleted_content
    val sounds: Boolean = true,             // общие уведомления
    val groupSounds: Boolean = true,        // уведомления из групп
    val admin: Boolean = false,             // права администратора
    val userId: String = "",                // отображаемый user_id
    val printName: Boolean = false,         // подпись имени под исходящими
    val distribution: Boolean = false,      // распределение входящих менеджерам
    val activeProfileId: Long = 0,          // id активного профиля (для записи)
    val shiftEnter: Boolean = false,        // отправка Enter-ом
    val disablePopups: Boolean = false,     // всплывающие уведомления
    val crmMode: Boolean = true             // режим CRM
) {
    /** Изменяемые профильные поля в виде JSON. */
    fun personal(): JsonObject = obj(
        "id" to activeProfileId,
        "group_chats" to groups,
        "pin_unread" to pinUnread,
        "show_system" to showSystem,
        "show_deleted" to showDeleted,
        "ai_enabled" to ai,
        "chat_days" to days.coerceIn(1, 30),
        "sounds" to sounds,
        "group_sounds" to groupSounds,
        "shift_enter" to shiftEnter,
        "disable_popups" to disablePopups,
        "crm_mode" to crmMode,
    )

    /**
     * Counterpart of personal(): it reads the same keys plus show_deleted_content,
     * can_view_deleted_content, admin, user_id, outgoing_print_name and chat_distribution, which
     * personal() never sends back.
     */
    companion object {
        // The true defaults passed to flag repeat the constructor defaults for groups, system
        // chats, deletions, sounds, group sounds and CRM mode. A chat_days of zero or below falls
        // back to 7, then the value is clamped to 1..30, so 45 becomes 30, the same range
        // personal() writes. theme is not passed, so it always stays "auto".
        fun decode(j: JsonObject): Settings = Settings(
            groups = j.flag("group_chats", true),
            pinUnread = j.flag("pin_unread"),
            showSystem = j.flag("show_system", true),
            showDeleted = j.flag("show_deleted", true),
            showDeletedContent = j.flag("show_deleted_content"),
            canViewDeletedContent = j.flag("can_view_deleted_content"),
            ai = j.flag("ai_enabled"),
            days = (j.num("chat_days").takeIf { it > 0 } ?: 7).toInt().coerceIn(1, 30),
            sounds = j.flag("sounds", true),
            groupSounds = j.flag("group_sounds", true),
            admin = j.flag("admin"),
            userId = j.str("user_id"),
            printName = j.flag("outgoing_print_name"),
            distribution = j.flag("chat_distribution"),
            activeProfileId = j.num("id", "active_profile_id"),
            shiftEnter = j.flag("shift_enter"),
            disablePopups = j.flag("disable_popups"),
            crmMode = j.flag("crm_mode", true),
        )
    }
}
