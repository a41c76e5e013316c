/*
 * Supplies a new AppConfig on each invoke, through one shared internal instance.
 */
package app.settings

internal class SettingsFactory : () -> AppConfig {
    override fun invoke() = AppConfig()

    companion object{
        internal val instance = SettingsFactory()
    }
}
