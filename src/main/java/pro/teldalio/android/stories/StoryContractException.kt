/*
 * Reports an incomplete or incompatible story-service response as an IOException.
 */
package pro.teldalio.android.stories

import java.io.IOException

class StoryContractException : IOException("Сервис историй вернул неполный или несовместимый ответ")
