/*
 * Looks up a key in the messages.LiveEditBundle resources and fills its placeholders through
 * MessageFormat.
 */
package com.jetbrains.liveEdit

import java.text.MessageFormat
import java.util.ResourceBundle

object LiveEditBundle {
  private val bundle = ResourceBundle.getBundle("messages.LiveEditBundle")

  @JvmStatic fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
