/*
 * Holds the app's appearance and preference settings (background gradient, primary colour, dark
 * mode, language, font size, notifications) as Compose state. It saves each change to local
 * SharedPreferences and, when a user is signed in, copies all of them into that user's Firestore
 * document. Every saved value is read back from preferences when the view model is created, so the
 * state starts from the last saved choice. Each persisting setter updates its state first, then
 * preferences, then calls syncWithFirebase, which reads the current state values, so that order
 * keeps the upload current. It also carries four in-memory flags for open panels and a lookup that
 * translates UI keys into the selected language.
 */
package com.example.oryx.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

/**
 * AndroidViewModel supplies the Application, so preferences can be opened without an Activity. The
 * state lives as long as the view model, while only the values written to preferences are restored
 * by a new instance.
 */
class ThemeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One private preferences file named oryx_theme holds the keys bg_index, primary_color,
     * is_dark, lang, font_label, font_size and notifications. The key strings in the initialisers
     * and in the setters must match exactly, or a value saved by a setter will not be found at the
     * next start.
     */
    private val prefs = application.getSharedPreferences("oryx_theme", Context.MODE_PRIVATE)

    // --- FONDOS DISPONIBLES ---
    // Cada fondo es un degradado de dos colores; el primero sirve también como color primario
    val backgroundGradients = listOf(
        listOf(Color(0xFF0A1628), Color(0xFF1A2B4D)),
        listOf(Color(0xFF0D1B2A), Color(0xFF1B263B)),
        listOf(Color(0xFF1A1A2E), Color(0xFF16213E)),
        listOf(Color(0xFF0B1F1F), Color(0xFF1A2E1A)),
        listOf(Color(0xFF1A0A0A), Color(0xFF2E0A0A)),
        listOf(Color(0xFF000000), Color(0xFF121212))
    )

    // --- COLOR PRIMARIO (SINCRONIZADO) ---
    private val _primaryColor = mutableStateOf(Color(prefs.getInt("primary_color", backgroundGradients[prefs.getInt("bg_index", 0)][0].toArgb())))
    /**
     * The colour behind this read-only view starts as the stored primary_color. If none was saved,
     * it falls back to the first colour of the stored background, for example bg_index 3 gives
     * Color(0xFF0B1F1F). A stored bg_index outside 0..5 makes that list lookup throw while the
     * view model is being built.
     */
    val primaryColor: State<Color> = _primaryColor

    // --- MODO OSCURO (SINCRONIZADO) ---
    private val _isDarkTheme = mutableStateOf(prefs.getBoolean("is_dark", true))
    /**
     * Dark mode starts from is_dark, default true. No method in this class assigns it, but its
     * value is included in every Firestore sync.
     */
    val isDarkTheme: State<Boolean> = _isDarkTheme

    // --- FONDO SELECCIONADO (SINCRONIZADO) ---
    private val _selectedBackgroundIndex = mutableStateOf(prefs.getInt("bg_index", 0))
    /**
     * Index into backgroundGradients, restored from bg_index with default 0. It must stay within
     * 0..5 because setBackground and getCurrentBackgroundBrush both index the list with it
     * directly.
     */
    val selectedBackgroundIndex: State<Int> = _selectedBackgroundIndex

    // --- IDIOMA (SINCRONIZADO) ---
    private val _language = mutableStateOf(prefs.getString("lang", "es") ?: "es")
    /**
     * Language code, default "es"; the elvis fallback covers a null from getString. translate only
     * has tables for "es", "en" and "pt".
     */
    val language: State<String> = _language

    // --- TAMAÑO DE LETRA (SINCRONIZADO) ---
    private val _fontSizeLabel = mutableStateOf(prefs.getString("font_label", "Mediano") ?: "Mediano")
    /**
     * The font label and its multiplier are stored under separate keys (font_label, font_size) and
     * restored independently. They stay consistent only because setFontSize writes both in the
     * same edit.
     */
    val fontSizeLabel: State<String> = _fontSizeLabel

    private val _fontSizeMultiplier = mutableStateOf(prefs.getFloat("font_size", 1.0f))
    val fontSizeMultiplier: State<Float> = _fontSizeMultiplier

    // --- NOTIFICACIONES (SINCRONIZADO) ---
    private val _notificationsEnabled = mutableStateOf(prefs.getBoolean("notifications", true))
    /**
     * Notification preference, default true; this class only stores and syncs it.
     */
    val notificationsEnabled: State<Boolean> = _notificationsEnabled

    // --- ESTADOS DE INTERFAZ ---
    private val _isProfileOpen = mutableStateOf(false)
    /**
     * The four panel flags below have no preference key, so each new instance starts with every
     * panel closed. They are also left out of the Firestore sync.
     */
    val isProfileOpen: State<Boolean> = _isProfileOpen

    private val _isMetronomeOpen = mutableStateOf(false)
    val isMetronomeOpen: State<Boolean> = _isMetronomeOpen

    private val _isTunerOpen = mutableStateOf(false)
    val isTunerOpen: State<Boolean> = _isTunerOpen

    private val _isDrumMachineOpen = mutableStateOf(false)
    val isDrumMachineOpen: State<Boolean> = _isDrumMachineOpen

    /**
     * Expects index within 0..5. Unlike setLanguage and setFontSize it has no equality check, so
     * choosing the already selected background still rewrites preferences and uploads to
     * Firestore.
     */
    fun setBackground(index: Int) {
        _selectedBackgroundIndex.value = index
        // Picking a background also resets the primary colour to that gradient's first colour,
        // e.g. index 5 gives Color(0xFF000000), replacing any primary colour restored from
        // preferences.
        val newColor = backgroundGradients[index][0]
        _primaryColor.value = newColor

        // Both keys go through one editor so they are applied together. apply() updates the
        // in-memory preferences at once and writes to disk in the background.
        prefs.edit()
            .putInt("bg_index", index)
            .putInt("primary_color", newColor.toArgb())
            .apply()

        // Called after the state fields are assigned, since syncWithFirebase reads the state
        // rather than this method's arguments.
        syncWithFirebase()
    }

    fun setLanguage(lang: String) {
        // The guard makes choosing the current language again a no-op, with no preference write
        // and no upload. Any string passes, and an unknown code such as "fr" makes translate
        // return raw keys.
        if (_language.value != lang) {
            _language.value = lang
            prefs.edit().putString("lang", lang).apply()
            syncWithFirebase()
        }
    }

    fun setFontSize(label: String) {
        if (_fontSizeLabel.value != label) {
            _fontSizeLabel.value = label
            // Maps the four known labels to multipliers, e.g. "Grande" gives 1.2f. Any other label
            // falls back to 1.0f, while the label itself is still stored as given.
            val multiplier = when (label) {
                "Pequeño" -> 0.8f
                "Mediano" -> 1.0f
                "Grande" -> 1.2f
                "Extra Grande" -> 1.4f
                else -> 1.0f
            }
            // Assigned before the preferences write and the sync so that the uploaded
            // fontSizeMultiplier matches the new label.
            _fontSizeMultiplier.value = multiplier
            // Label and multiplier are written in a single edit, so the values restored at the
            // next start come from the same choice.
            prefs.edit()
                .putString("font_label", label)
                .putFloat("font_size", multiplier)
                .apply()

            syncWithFirebase()
        }
    }

    /**
     * No equality check: each call writes the preference and triggers an upload even if the value
     * is unchanged.
     */
    fun setNotificationsEnabled(enabled: Boolean) {
        _notificationsEnabled.value = enabled
        prefs.edit().putBoolean("notifications", enabled).apply()
        syncWithFirebase()
    }

    /**
     * These setters only flip UI state; they touch neither preferences nor Firestore.
     */
    fun setProfileOpen(isOpen: Boolean) { _isProfileOpen.value = isOpen }
    fun setMetronomeOpen(isOpen: Boolean) { _isMetronomeOpen.value = isOpen }
    fun setTunerOpen(isOpen: Boolean) { _isTunerOpen.value = isOpen }
    fun setDrumMachineOpen(isOpen: Boolean) { _isDrumMachineOpen.value = isOpen }

    /**
     * Builds a new vertical gradient on each call, running from the first colour of the selected
     * pair at the top to the second at the bottom. Because it reads the State value, a composable
     * calling it is recomposed when the background index changes.
     */
    fun getCurrentBackgroundBrush(): Brush {
        return Brush.verticalGradient(backgroundGradients[_selectedBackgroundIndex.value])
    }

    // --- DICCIONARIO TOTAL ---
    fun translate(key: String): String {
        // The map is rebuilt on every call.
        val translations = mapOf(
            "es" to mapOf(
                "explore" to "Explorar", "music_today" to "Música para hoy", "search_hint" to "Busca tu canción o artista...",
                "albums" to "Álbumes", "all_songs" to "Todas las canciones", "favorites" to "Favoritos",
                "album_detail" to "Detalle del Álbum", "no_albums_found" to "No se encontraron álbumes",
                "my_collections" to "Mis Colecciones", "library_empty" to "Tu biblioteca está vacía",
                "create_first_playlist" to "Crea tu primera lista", "new_playlist" to "Nueva Playlist",
                "rename_playlist" to "Renombrar Lista", "playlist_placeholder" to "Ej. Favoritas 2024",
                "create_playlist" to "CREAR LISTA", "delete_playlist" to "Eliminar Lista",
                "delete_playlist_confirm" to "Esta acción no se puede deshacer. ¿Deseas eliminar esta lista?",
                "songs_saved" to "temas guardados", "login_required" to "Inicio de Sesión Requerido",
                "playlist_login_required" to "Para crear y gestionar tus propias listas de reproducción en la nube, primero debes iniciar sesión.",
                "login" to "Iniciar Sesión", "cancel" to "Cancelar", "delete" to "ELIMINAR",
                "name" to "Nombre", "accept" to "Aceptar", "send" to "Enviar", "close" to "Cerrar",
                "oryx" to "Oryx", "oryx_music" to "Oryx Music", "version" to "Versión",
                "about_oryx" to "Acerca de Oryx", "contact_support" to "Contacto y Soporte",
                "support_text" to "Para soporte técnico o sugerencias: soporte@app.example\nDesarrollado por el equipo de Oryx con pasión por la música.",
                "copyright" to "© 2026 Example Studio. Todos los derechos reservados.", "account_security" to "Seguridad de cuenta",
                "delete_permanently" to "Eliminar permanentemente", "profile" to "Mi Perfil", "edit_profile" to "Editar Perfil",
                "settings" to "Ajustes", "save_changes" to "Guardar Cambios", "interface" to "Interfaz",
                "language" to "Idioma", "font_size" to "Tamaño de letra", "security" to "Seguridad",
                "change_password" to "Cambiar contraseña", "new_password" to "Nueva Contraseña",
                "confirm_password" to "Confirmar Contraseña", "notifications" to "Notificaciones",
                "delete_account" to "Eliminar mi cuenta", "logout" to "Cerrar Sesión", "playing" to "Reproduciendo",
                "login_required_premium" to "Para acceder a las funciones Pro y sincronizar tus favoritos, primero debes iniciar sesión.",
                "feedback" to "Feedback", "write_something" to "Escribe algo...", "description" to "Descripción",
                "privacy_policy" to "Política de Privacidad", "terms_of_service" to "Términos de Servicio",
                "tools_login_required" to "Debes iniciar sesión para acceder a las herramientas avanzadas.",
                "see_all" to "Ver todo", "recent" to "Recientes", "laboratory" to "Laboratorio",
                "play_all" to "REPRODUCIR TODO", "pause" to "PAUSAR", "play" to "REPRODUCIR",
                "go_pro" to "Pasar a Pro", "pro_tools" to "Herramientas Pro", "metronome" to "Metrónomo",
                "tuner" to "Afinador", "drum_machine" to "Drum Machine", "more_tools_development" to "Más herramientas en desarrollo para tu flujo creativo.",
                "quizas_luego" to "Quizás luego",
                "oryx_pro" to "Oryx Pro", "monthly" to "Mensual", "annual" to "Anual", "permanent" to "Permanente",
                "try_oryx_pro" to "Prueba Oryx Pro", "save_45" to "Ahorra 45%", "one_payment" to "Un solo pago",
                "tempo_pitch_control" to "Control de Tempo y Tono", "tempo_pitch_desc" to "Cambia el BPM y la tonalidad de cualquier canción.",
                "advanced_equalizer" to "Ecualizador Avanzado", "advanced_equalizer_desc" to "Ajusta cada frecuencia a tu gusto profesional.",
                "no_ads" to "Sin Publicidad", "no_ads_desc" to "Música fluida sin interrupciones visuales.",
                "premium_tools" to "Herramientas Premium", "premium_tools_desc" to "Afinador, Drum Machine y Metrónomo Pro.",
                "permanent_license" to "Licencia Permanente", "permanent_license_desc" to "Opción de pago único para toda la vida.",
                "select_plan" to "Selecciona tu plan", "acquire_plan" to "ADQUIRIR PLAN", "activation_immediate" to "Activación inmediata tras confirmar el pago.",
                "popular" to "POPULAR", "back" to "Volver"
            ),
            "en" to mapOf(
                "explore" to "Explore", "music_today" to "Music for today", "search_hint" to "Search for song or artist...",
                "albums" to "Albums", "all_songs" to "All songs", "favorites" to "Favorites",
                "album_detail" to "Album Details", "no_albums_found" to "No albums found",
                "my_collections" to "My Collections", "library_empty" to "Your library is empty",
                "create_first_playlist" to "Create your first playlist", "new_playlist" to "New Playlist",
                "rename_playlist" to "Rename Playlist", "playlist_placeholder" to "Ex. Favorites 2024",
                "create_playlist" to "CREATE PLAYLIST", "delete_playlist" to "Delete Playlist",
                "delete_playlist_confirm" to "This action cannot be undone. Do you want to delete this playlist?",
                "songs_saved" to "saved songs", "login_required" to "Login Required",
                "playlist_login_required" to "To create and manage your own cloud playlists, you must first log in.",
                "login" to "Login", "cancel" to "Cancel", "delete" to "DELETE", "name" to "Name",
                "accept" to "Accept", "send" to "Send", "close" to "Close", "oryx" to "Oryx",
                "oryx_music" to "Oryx Music", "version" to "Version", "about_oryx" to "About Oryx",
                "contact_support" to "Contact & Support",
                "support_text" to "For technical support or suggestions: support@app.example\nDeveloped by the Oryx team with passion for music.",
                "copyright" to "© 2026 Example Studio. All rights reserved.", "account_security" to "Account Security",
                "delete_permanently" to "Delete permanently", "profile" to "My Profile", "edit_profile" to "Edit Profile",
                "settings" to "Settings", "save_changes" to "Save Changes", "interface" to "Interface",
                "language" to "Language", "font_size" to "Font Size", "security" to "Security",
                "change_password" to "Change Password", "new_password" to "New Password",
                "confirm_password" to "Confirm Password", "notifications" to "Notifications",
                "delete_account" to "Delete my account", "logout" to "Log Out", "playing" to "Playing",
                "login_required_premium" to "To access Pro features and sync your favorites, you must first log in.",
                "feedback" to "Feedback", "write_something" to "Write something...", "description" to "Description",
                "privacy_policy" to "Privacy Policy", "terms_of_service" to "Terms of Service",
                "tools_login_required" to "You must log in to access advanced tools.",
                "see_all" to "See all", "recent" to "Recent", "laboratory" to "Laboratory",
                "play_all" to "PLAY ALL", "pause" to "PAUSE", "play" to "PLAY", "go_pro" to "Go Pro",
                "pro_tools" to "Pro Tools", "metronome" to "Metronome", "tuner" to "Tuner",
                "drum_machine" to "Drum Machine", "more_tools_development" to "More tools in development for your creative workflow.",
                "quizas_luego" to "Maybe later",
                "oryx_pro" to "Oryx Pro", "monthly" to "Monthly", "annual" to "Annual", "permanent" to "Permanent",
                "try_oryx_pro" to "Try Oryx Pro", "save_45" to "Save 45%", "one_payment" to "One-time payment",
                "tempo_pitch_control" to "Tempo and Pitch Control", "tempo_pitch_desc" to "Change the BPM and key of any song.",
                "advanced_equalizer" to "Advanced Equalizer", "advanced_equalizer_desc" to "Tune every frequency to your professional taste.",
                "no_ads" to "No Ads", "no_ads_desc" to "Smooth music with no visual interruptions.",
                "premium_tools" to "Premium Tools", "premium_tools_desc" to "Tuner, Drum Machine and Metronome Pro.",
                "permanent_license" to "Permanent License", "permanent_license_desc" to "One-time payment option for life.",
                "select_plan" to "Select your plan", "acquire_plan" to "GET PLAN", "activation_immediate" to "Immediate activation once the payment is confirmed.",
                "popular" to "POPULAR", "back" to "Back"
            ),
            "pt" to mapOf(
                "explore" to "Explorar", "music_today" to "Música para hoje", "search_hint" to "Procure sua música o artista...",
                "albums" to "Álbuns", "all_songs" to "Todas as músicas", "favorites" to "Favoritos",
                "album_detail" to "Detalhes do Álbum", "no_albums_found" to "Nenhum álbum encontrado",
                "my_collections" to "Minhas Coleções", "library_empty" to "Sua biblioteca está vazia",
                "create_first_playlist" to "Crie sua primeira playlist", "new_playlist" to "Nova Playlist",
                "rename_playlist" to "Renomear Playlist", "playlist_placeholder" to "Ex. Favoritas 2024",
                "create_playlist" to "CRIAR PLAYLIST", "delete_playlist" to "Excluir Playlist",
                "delete_playlist_confirm" to "Esta ação não pode ser desfeita. Deseja excluir esta playlist?",
                "songs_saved" to "músicas salvas", "login_required" to "Login Necessário",
                "playlist_login_required" to "Para criar e gerenciar suas próprias playlists na nuvem, você deve primeiro fazer login.",
                "login" to "Login", "cancel" to "Cancelar", "delete" to "EXCLUIR", "name" to "Nome",
                "accept" to "Aceitar", "send" to "Enviar", "close" to "Fechar", "oryx" to "Oryx",
                "oryx_music" to "Oryx Music", "version" to "Versão", "about_oryx" to "Sobre Oryx",
                "contact_support" to "Contato e Suporte",
                "support_text" to "Para suporte técnico ou sugestões: suporte@app.example\nDesenvolvido pela equipe Oryx com paixão pela música.",
                "copyright" to "© 2026 Example Studio. Todos os direitos reservados.", "account_security" to "Segurança da Conta",
                "delete_permanently" to "Excluir permanentemente", "profile" to "Meu Perfil", "edit_profile" to "Editar Perfil",
                "settings" to "Configurações", "save_changes" to "Salvar Alterações", "interface" to "Interface",
                "language" to "Idioma", "font_size" to "Tamanho da fonte", "security" to "Segurança",
                "change_password" to "Alterar senha", "new_password" to "Nova Senha", "confirm_password" to "Confirmar Senha",
                "notifications" to "Notificações", "delete_account" to "Excluir minha conta", "logout" to "Sair",
                "playing" to "Reproduzindo", "login_required_premium" to "Para acessar recursos Pro e sincronizar seus favoritos, você deve primeiro fazer login.",
                "feedback" to "Feedback", "write_something" to "Escreva algo...", "description" to "Descrição",
                "privacy_policy" to "Política de Privacidade", "terms_of_service" to "Termos de Serviço",
                "tools_login_required" to "Você deve fazer login para acessar ferramentas avançadas.",
                "see_all" to "Ver tudo", "recent" to "Recentes", "laboratory" to "Laboratório",
                "play_all" to "REPRODUZIR TUDO", "pause" to "PAUSAR", "play" to "REPRODUZIR", "go_pro" to "Ir para Pro",
                "pro_tools" to "Ferramentas Pro", "metronome" to "Metrônomo", "tuner" to "Afinador",
                "drum_machine" to "Drum Machine", "more_tools_development" to "Mais ferramentas em desenvolvimento para seu fluxo criativo.",
                "quizas_luego" to "Talvez depois",
                "oryx_pro" to "Oryx Pro", "monthly" to "Mensal", "annual" to "Anual", "permanent" to "Permanente",
                "try_oryx_pro" to "Experimente o Oryx Pro", "save_45" to "Economize 45%", "one_payment" to "Pagamento único",
                "tempo_pitch_control" to "Controle de Tempo e Tom", "tempo_pitch_desc" to "Mude o BPM e o tom de qualquer música.",
                "advanced_equalizer" to "Equalizador Avançado", "advanced_equalizer_desc" to "Ajuste cada frequência ao seu gosto profissional.",
                "no_ads" to "Sem Anúncios", "no_ads_desc" to "Música fluida sem interrupções visuais.",
                "premium_tools" to "Ferramentas Premium", "premium_tools_desc" to "Afinador, Drum Machine e Metrônomo Pro.",
                "permanent_license" to "Licença Permanente", "permanent_license_desc" to "Opção de pagamento único para toda a vida.",
                "select_plan" to "Selecione seu plano", "acquire_plan" to "ADQUIRIR PLANO", "activation_immediate" to "Ativação imediata após a confirmação do pagamento.",
                "popular" to "POPULAR", "back" to "Voltar"
            )
        )
        // Unknown language codes resolve to an empty map, so every lookup then falls through to
        // the key.
        val langMap = translations[_language.value] ?: emptyMap()
        // Missing keys return the key itself. For example, translate("back") gives "Voltar" under
        // "pt", and translate("missing_key") gives "missing_key" in any language.
        return langMap[key] ?: key
    }

    /**
     * Sends all seven persisted settings, not just the changed one. Every call therefore
     * overwrites the whole settings map in Firestore with the values currently held in this view
     * model.
     */
    private fun syncWithFirebase() {
        // Without a signed-in user the sync is skipped silently and the change exists only in
        // local preferences. Nothing in this class uploads it again after a later sign-in.
        val user = Firebase.auth.currentUser ?: return

        // Sincronizamos todos los ajustes visuales en el documento del usuario
        val themeData = mapOf(
            "primaryColor" to _primaryColor.value.toArgb(),
            "isDark" to _isDarkTheme.value,
            "backgroundIndex" to _selectedBackgroundIndex.value,
            "language" to _language.value,
            "fontSizeLabel" to _fontSizeLabel.value,
            "fontSizeMultiplier" to _fontSizeMultiplier.value,
            "notifications" to _notificationsEnabled.value
        )

        // update() replaces the settings field of users/{uid} with the new map, and Firestore
        // rejects an update on a document that does not exist. The returned Task has no listeners
        // attached, so the method returns before the write finishes and its result is not seen
        // here.
        Firebase.firestore.collection("users").document(user.uid)
            .update("settings", themeData)
    }
}
