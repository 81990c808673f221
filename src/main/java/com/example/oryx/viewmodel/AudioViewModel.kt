/*
 * Holds the music library, search, favorites, playlists, equalizer and playback state for the UI,
 * and drives a Media3 controller connected to PlaybackService. The library comes from the
 * repository in loadAudioData, and a Firestore snapshot listener on the user's document then lays
 * favorites, album artwork, equalizer settings and playlists over it. Local edits are written back
 * with merged sets, which fire that listener again and rebuild the same state. initPlayer has to
 * run before the playback commands do anything: until the controller connects, player is null and
 * those calls are skipped, except playFromExternalUri, which holds its URI until then. The search
 * and home lists are derived flows that recompute whenever the library or the query changes, and
 * processFft turns FFT captures into the visualizer bars.
 */
package com.example.oryx.viewmodel

import android.content.ComponentName
import android.content.Context
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.example.oryx.model.Audio
import com.example.oryx.playback.PlaybackService
import com.example.oryx.repository.AudioRepository
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Takes the repository as its only constructor dependency; Firebase is reached through its global
 * instances and the player through initPlayer.
 */
class AudioViewModel(
    private val repository: AudioRepository
) : ViewModel() {

    /**
     * Master song list. Every other song list here is derived from it or rebuilt from it:
     * loadAudioData replaces it wholesale, and the listener and edit methods replace entries with
     * copies.
     */
    internal val _audioList = MutableStateFlow<List<Audio>>(emptyList())
    val audioList: StateFlow<List<Audio>> = _audioList.asStateFlow()

    /**
     * Starts true so the UI shows loading before the first loadAudioData run finishes.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // --- BUSCADOR FLUIDO y FILTRADO OMNIBUS (Canción, Artista, Álbum sin distinguir mayúsculas) ---
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // Lista filtrada completa para la pantalla de búsqueda (incluye canciones favoritas)
    val filteredAudioList: StateFlow<List<Audio>> = combine(
        _audioList,
        _searchQuery
    ) { list, query ->
        if (query.isBlank()) {
            // A blank query, including one made only of spaces, returns the whole library with
            // favorites included.
            list
        } else {
            // Matches a substring of the title, artist or album, ignoring case; for example the
            // query "bea" matches the title "Beat It" and the artist "The Beatles". The value
            // stays emptyList until a collector starts the flow, and WhileSubscribed(5000) stops
            // the combine five seconds after the last collector leaves.
            list.filter { audio ->
                audio.title.contains(query, ignoreCase = true) ||
                        audio.artist.contains(query, ignoreCase = true) ||
                        audio.album.contains(query, ignoreCase = true)
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Lista para la pantalla Home (occultando canciones favoritas sin búsqueda activa)
    val homeAudioList: StateFlow<List<Audio>> = combine(
        _audioList,
        _searchQuery
    ) { list, query ->
        if (query.isBlank()) {
            // This is the only difference from filteredAudioList: with no search active, favorites
            // are hidden, so toggling a favorite moves the song out of Home or back into it.
            list.filter { !it.isFavorite }
        } else {
            // With a query active, favorites show here too, using the same matching as
            // filteredAudioList.
            list.filter { audio ->
                audio.title.contains(query, ignoreCase = true) ||
                        audio.artist.contains(query, ignoreCase = true) ||
                        audio.album.contains(query, ignoreCase = true)
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // --- FAVORITOS Y PLAYLISTS DINÁMICOS ---
    private val _favoritesList = MutableStateFlow<List<Audio>>(emptyList())
    /**
     * Not derived from _audioList. It is rebuilt by hand after each favorite change, in the
     * snapshot listener, toggleFavorite and clearFavorites.
     */
    val favoritesList: StateFlow<List<Audio>> = _favoritesList.asStateFlow()

    // Playlists
    internal val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    /**
     * Replaced as a whole list on every edit and on every snapshot that carries a playlists field.
     */
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    // --- ESTADO GLOBAL DE REPRODUCCIÓN ---
    internal val _currentAudio = mutableStateOf<Audio?>(null)
    val currentAudio: State<Audio?> = _currentAudio

    /**
     * Written here and read to decide whether a new visualizer starts enabled.
     */
    internal val _isPlaying = mutableStateOf(false)
    val isPlaying: State<Boolean> = _isPlaying

    private val _currentPosition = mutableStateOf(0L)
    val currentPosition: State<Long> = _currentPosition

    internal val _isShuffleEnabled = mutableStateOf(false)
    val isShuffleEnabled: State<Boolean> = _isShuffleEnabled

    /**
     * Holds a Player repeat constant; the start value 0 is Player.REPEAT_MODE_OFF.
     */
    internal val _repeatMode = mutableStateOf(0)
    val repeatMode: State<Int> = _repeatMode

    // --- ESTADOS DE VELOCIDAD Y DIAPASÓN INDEPENDIENTES (Tono) ---
    private val _playbackSpeed = mutableStateOf(1.0f)
    /**
     * Speed and pitch are kept separately because each change rebuilds PlaybackParameters from
     * both stored values.
     */
    val playbackSpeed: State<Float> = _playbackSpeed

    private val _playbackPitch = mutableStateOf(1.0f)
    val playbackPitch: State<Float> = _playbackPitch

    // --- ESTADO BASE PARA CÁLCULOS DINÁMICOS DE BPM ---
    internal val _baseBpm = mutableStateOf(120)
    /**
     * Defaults to 120, the same fallback that extractBpm uses.
     */
    val baseBpm: State<Int> = _baseBpm

    // --- ESTADOS DE ECUALIZADOR ---
    private val _eqBands = mutableStateOf(List(5) { 0f })
    /**
     * Five band values. The snapshot loader accepts only five-element lists, every preset has
     * five, and updateEqBand writes by index, so indexes 0 to 4 are valid.
     */
    val eqBands: State<List<Float>> = _eqBands

    private val _isEqEnabled = mutableStateOf(false)
    val isEqEnabled: State<Boolean> = _isEqEnabled

    // --- ESTADO DE PRESET ACTIVO ---
    private val _currentPreset = mutableStateOf("Custom")
    /**
     * Name of the active preset; any manual band change resets it to Custom.
     */
    val currentPreset: State<String> = _currentPreset

    // Datos de FFT para el visualizador VU Meter (20 barras)
    private val _visualizerData = mutableStateOf(List(20) { 0f })
    /**
     * Twenty values, one per bar, replaced in full by processFft on each capture.
     */
    val visualizerData: State<List<Float>> = _visualizerData

    /**
     * Null until the controller future completes in initPlayer; every playback command is a no-op
     * while it is null.
     */
    private var player: Player? = null
    /**
     * Kept so onCleared can release the controller.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * The application context is stored instead of the caller's, so the view model does not keep
     * an activity alive. getMetadataForUri uses it for content resolver queries.
     */
    private var appContext: Context? = null
    /**
     * A URI asked for before the player connected. initPlayer plays it and clears it once
     * connected; only the most recent request is kept.
     */
    private var pendingExternalUri: Uri? = null

    // --- ALERTA DE INICIO DE SESIÓN REQUERIDO ---
    private val _showAuthAlert = MutableStateFlow(false)
    /**
     * Raised when a signed-out user tries to favorite a song or add one to a playlist; the UI
     * lowers it through dismissAuthAlert.
     */
    val showAuthAlert: StateFlow<Boolean> = _showAuthAlert.asStateFlow()

    internal var visualizer: Visualizer? = null
    /**
     * Set by playAudio to the playlist being played, or to null for library queues; nothing in
     * this class reads it.
     */
    internal var activePlaylistId: String? = null
    /**
     * Kept so a later load can replace the listener and onCleared can remove it.
     */
    private var userDocListener: ListenerRegistration? = null

    init {
        // --- ACTIVAR CACHÉ PERSISTENTE DE FIRESTORE ---
        val persistentSettings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(true)
            .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
            .build()
        // Firestore settings can only be changed before the instance is first used, so they are
        // set at construction, ahead of any read or write in this class.
        Firebase.firestore.firestoreSettings = persistentSettings
    }

    fun loadAudioData() {
        viewModelScope.launch {
            // Set again on every reload, not only the first.
            _isLoading.value = true
            // Suspends within viewModelScope until the repository returns the library.
            val data = repository.getAudioData()
            _audioList.value = data

            // --- CARGA CALIENTE: SINCRONIZAR FAVORITOS, EQ, ARTWORKS Y PLAYLISTS APENAS ENTRA ---
            loadUserCustomizations()

            // loadUserCustomizations only registers the listener and returns, so loading ends
            // before the cloud customizations arrive. The first snapshot applies them later to the
            // list stored just above.
            _isLoading.value = false
        }
    }

    fun onSearchQueryChange(query: String) {
        // Each change re-runs the combine of both search flows.
        _searchQuery.value = query
    }

    private suspend fun loadUserCustomizations() {
        // A signed-out user gets no customizations and no listener change.
        val user = Firebase.auth.currentUser ?: return
        try {
            val docRef = Firebase.firestore.collection("users").document(user.uid)
            // This registers a listener, in place of the one an earlier load registered, and returns
            // immediately. It fires on every change to the user document, including this view
            // model's own merged writes, so the state below is rebuilt on each local save too.
            userDocListener?.remove()
            userDocListener = docRef.addSnapshotListener { snapshot, e ->
                if (e != null) return@addSnapshotListener
                // Listener errors are ignored, and a missing document leaves the current state as
                // it is.
                if (snapshot != null && snapshot.exists()) {
                    // 1. Cargar EQ Equalizer desde la nube
                    val savedEq = snapshot.get("equalizer") as? List<*>
                    // Bands are taken only from a five-element list. Firestore returns numbers as
                    // Long or Double, so each value is read as a Number and converted.
                    if (savedEq != null && savedEq.size == 5) {
                        _eqBands.value = savedEq.mapNotNull { (it as? Number)?.toFloat() }
                    }
                    // Missing fields fall back to a disabled equalizer and the Custom preset.
                    _isEqEnabled.value = snapshot.getBoolean("isEqEnabled") ?: false
                    _currentPreset.value = snapshot.getString("currentPreset") ?: "Custom"
                    // Pushes the loaded settings to the player. Before the controller connects
                    // this does nothing, and initPlayer pushes them again once it does.
                    applyEqToPlayer()

                    // 2. Cargar favoritos
                    val favoriteIds = (snapshot.get("favorites") as? List<*>)?.mapNotNull { (it as? Number)?.toLong() }
                    // Ids are stored as numbers and read as Long to compare with Audio.id. This
                    // step only sets flags to true; they are cleared in toggleFavorite and
                    // clearFavorites.
                    if (favoriteIds != null) {
                        _audioList.update { list ->
                            list.map { audio ->
                                if (favoriteIds.contains(audio.id)) audio.copy(isFavorite = true) else audio
                            }
                        }
                        // Rebuilt from the updated list so favoritesList matches the flags just
                        // set.
                        _favoritesList.value = _audioList.value.filter { it.isFavorite }
                    }

                    // 3. Cargar Mapa de Carátulas Personalizadas
                    val savedArtworks = snapshot.get("albumArtworks") as? Map<*, *>
                    // Keys are album names. Every song whose album equals a key gets that stored
                    // URI, so one entry for the album "Blue" changes the artwork of all songs on
                    // Blue.
                    if (savedArtworks != null) {
                        _audioList.update { list ->
                            list.map { audio ->
                                val customUriStr = savedArtworks[audio.album] as String?
                                if (customUriStr != null) {
                                    audio.copy(artworkUri = Uri.parse(customUriStr))
                                } else audio
                            }
                        }
                    }

                    // 4. Cargar Listas de Reproducción
                    val savedPlaylists = snapshot.get("playlists") as? List<*>
                    if (savedPlaylists != null) {
                        // Entries that are not maps are dropped, and the result replaces all
                        // in-memory playlists.
                        _playlists.value = savedPlaylists.mapNotNull { item ->
                            val map = item as? Map<*, *> ?: return@mapNotNull null
                            // A missing id or name becomes an empty string.
                            val id = map["id"] as? String ?: ""
                            val name = map["name"] as? String ?: ""
                            // Entry ids are kept as strings, because addSongToPlaylist writes ids
                            // of the form songId_time.
                            val songIds = (map["songIds"] as? List<*>)?.map { it.toString() } ?: emptyList()

                            // Cargar Mapa de Configuraciones Personalizadas
                            val songConfigsMap = map["songConfigs"] as? Map<*, *>
                            val songConfigs = if (songConfigsMap != null) {
                                songConfigsMap.map { (key, value) ->
                                    val configMap = value as? Map<*, *>
                                    // songId comes from the config, else from the key parsed as a
                                    // number, else 0. Key "42" with no songId gives 42; key "42_t"
                                    // with no songId gives 0.
                                    val sId = (configMap?.get("songId") as? Number)?.toLong() ?: key.toString().toLongOrNull() ?: 0L
                                    // Missing speed and pitch default to 1.0, while a missing
                                    // customTitle or savedBaseBpm stays null.
                                    val sSpeed = (configMap?.get("speed") as? Number)?.toFloat() ?: 1.0f
                                    val sPitch = (configMap?.get("pitch") as? Number)?.toFloat() ?: 1.0f
                                    val sTitle = configMap?.get("customTitle") as? String
                                    val sBpm = (configMap?.get("savedBaseBpm") as? Number)?.toInt()
                                    // Configs stay keyed by entry id, the same key used in
                                    // songIds.
                                    key.toString() to SongConfig(sId, sSpeed, sPitch, sTitle, sBpm)
                                }.toMap()
                            } else emptyMap()

                            Playlist(id = id, name = name, songIds = songIds, songConfigs = songConfigs)
                        }
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    // --- SISTEMA DE PLAYLISTS ---
    fun createPlaylist(name: String) {
        // Unlike addSongToPlaylist, a signed-out user gets no alert here; the call just returns.
        if (Firebase.auth.currentUser == null) return
        // The id is the current time in milliseconds, written as a string.
        val newPlaylist = Playlist(id = System.currentTimeMillis().toString(), name = name)
        // State changes before the save so the UI updates at once; the write then comes back
        // through the snapshot listener.
        _playlists.value = _playlists.value + newPlaylist
        savePlaylistsToFirebase()
    }

    fun deletePlaylist(playlistId: String) {
        // Runs even when signed out, but then only in memory, since the save returns early.
        _playlists.value = _playlists.value.filter { it.id != playlistId }
        savePlaylistsToFirebase()
    }

    fun addSongToPlaylist(
        playlistId: String, 
        songId: Long, 
        speed: Float? = null, 
        pitch: Float? = null, 
        customTitle: String? = null, 
        bpm: Int? = null
    ) {
        if (Firebase.auth.currentUser == null) {
            // The UI reads showAuthAlert to ask the user to sign in; nothing is added.
            _showAuthAlert.value = true
            return
        }
        _playlists.value = _playlists.value.map { playlist ->
            if (playlist.id == playlistId) {
                // Each addition gets its own entry id made from the song id and the time, so the
                // same song can appear several times with different settings. Song 42 added at
                // time t gets the entry 42_t.
                val uniqueEntryId = "${songId}_${System.currentTimeMillis()}"
                val updatedList = playlist.songIds + uniqueEntryId
                val currentConfigs = playlist.songConfigs.toMutableMap()
                // Null speed and pitch become 1.0; customTitle and bpm are stored as given, nulls
                // included.
                currentConfigs[uniqueEntryId] = SongConfig(
                    songId, 
                    speed ?: 1.0f, 
                    pitch ?: 1.0f, 
                    customTitle, 
                    bpm
                )
                playlist.copy(songIds = updatedList, songConfigs = currentConfigs)
            } else playlist
        }
        savePlaylistsToFirebase()
    }

    fun removeSongFromPlaylist(playlistId: String, entryId: String) {
        _playlists.value = _playlists.value.map {
            if (it.id == playlistId) {
                // Removes only this one entry from both the order list and the configs; other
                // entries of the same song stay.
                it.copy(
                    songIds = it.songIds.filter { id -> id != entryId },
                    songConfigs = it.songConfigs.filterKeys { key -> key != entryId }
                )
            } else it
        }
        savePlaylistsToFirebase()
    }

    private fun savePlaylistsToFirebase() {
        val user = Firebase.auth.currentUser ?: return
        // Turns every playlist into plain maps that Firestore can store, in the same shape the
        // snapshot loader reads back.
        val playlistMaps = _playlists.value.map { playlist ->
            mapOf(
                "id" to playlist.id,
                "name" to playlist.name,
                "songIds" to playlist.songIds,
                "songConfigs" to playlist.songConfigs.mapValues { (_, config) ->
                    mapOf(
                        "songId" to config.songId,
                        "speed" to config.speed,
                        "pitch" to config.pitch,
                        "customTitle" to config.customTitle,
                        "savedBaseBpm" to config.savedBaseBpm
                    )
                }
            )
        }
        // A merged set replaces the playlists field as a whole and leaves the other fields of the
        // user document, such as favorites and equalizer, in place.
        Firebase.firestore.collection("users").document(user.uid)
            .set(mapOf("playlists" to playlistMaps), SetOptions.merge())
    }

    fun initPlayer(context: Context) {
        // Stored for getMetadataForUri, which runs later, possibly after the caller's context is
        // gone.
        appContext = context.applicationContext
        val sessionToken = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        // Connects asynchronously; player stays null until the listener below runs.
        controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()

        // With directExecutor the listener runs on the thread that completes the future. The
        // player state is read once here, and after that it is kept in sync by InitPlayerListener
        // below.
        controllerFuture?.addListener({
            // get returns at once because the future has already completed; a failed connection
            // makes it throw instead.
            player = controllerFuture?.get()
            // Each mirrored value falls back to off or false while no player is available.
            _isShuffleEnabled.value = player?.shuffleModeEnabled ?: false
            _repeatMode.value = player?.repeatMode ?: Player.REPEAT_MODE_OFF
            _isPlaying.value = player?.isPlaying ?: false

            // Pedir el sessionId de audio al servicio de reproducción
            if (player != null) {
                // Asks the service for its audio session id through a custom command; the reply's
                // extras carry it under audio_session_id.
                val sessionCommand = SessionCommand("GET_AUDIO_SESSION_ID", Bundle.EMPTY)
                val future = (player as MediaController).sendCustomCommand(sessionCommand, Bundle.EMPTY)
                future.addListener({
                    val result = future.get()
                    val sessionId = result.extras.getInt("audio_session_id")
                    // getInt returns 0 when the key is missing, so 0 means no id and no visualizer
                    // is created.
                    if (sessionId != 0) {
                        setupVisualizer(sessionId)
                    }
                }, MoreExecutors.directExecutor())
            }

            // The view model passes itself to the listener, which is why the mirrored state fields
            // are internal rather than private.
            player?.addListener(InitPlayerListener(this))

            // Sends any equalizer settings that were loaded before the controller existed.
            applyEqToPlayer()
            // Starts the one-second position polling now that a player can be read.
            startPositionUpdater()

            // A URI that arrived before the connection is played now and then cleared, so it plays
            // only once.
            pendingExternalUri?.let { uri ->
                playFromExternalUri(uri)
                pendingExternalUri = null
            }
        }, MoreExecutors.directExecutor())
    }

    internal fun getMetadataForUri(uri: Uri): Audio {
        // Fallback title used when there is no context, no cursor or no display name.
        var songTitle = "Canción desconocida"
        val context = appContext
        if (context != null) {
            // Queries the provider for the URI with all columns; a null cursor keeps the fallback
            // title.
            val cursor = context.contentResolver?.query(uri, null, null, null, null)
            cursor?.use {
                val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                // An index of -1 means the provider has no display name column.
                if (it.moveToFirst() && nameIndex != -1) {
                    songTitle = it.getString(nameIndex)
                }
            }
        }
        // Only the title comes from the provider; the other fields are fixed placeholders, and
        // path reuses the title.
        return Audio(
            id = 0L, // Canal externo, no forma parte de la discoteca local
            uri = uri,
            title = songTitle,
            artist = "Artista desconocido",
            album = "Álbum desconocido",
            duration = 0,
            path = songTitle
        )
    }

    fun playFromExternalUri(uri: Uri) {
        val currentPlayer = player
        // Deferred until initPlayer finishes connecting.
        if (currentPlayer == null) {
            pendingExternalUri = uri
            return
        }

        // The mediaId is the URI string, the same form used for library queues in playAudio.
        val mediaItem = MediaItem.Builder()
            .setMediaId(uri.toString())
            .setUri(uri)
            .build()

        // Replaces the whole queue with this single item.
        currentPlayer.setMediaItem(mediaItem)
        currentPlayer.prepare()
        currentPlayer.play()

        // A URI already in the library reuses that Audio, keeping its id and favorite flag;
        // otherwise metadata is built from the provider.
        val match = _audioList.value.find { it.uri == uri }
        if (match != null) {
            _currentAudio.value = match
        } else {
            _currentAudio.value = getMetadataForUri(uri)
        }
    }

    private fun setupVisualizer(sessionId: Int) {
        try {
            // Only one visualizer is kept, so any earlier one is released before another is
            // attached.
            visualizer?.release()
            visualizer = Visualizer(sessionId).apply {
                // getCaptureSizeRange returns the minimum and maximum sizes; index 1 picks the
                // largest.
                captureSize = Visualizer.getCaptureSizeRange()[1]
                // Captures at half the maximum rate, with waveform capture off and FFT capture on,
                // so only onFftDataCapture receives data.
                setDataCaptureListener(
                    object : Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
                        }

                        override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                            fft?.let { processFft(it) }
                        }
                    },
                    Visualizer.getMaxCaptureRate() / 2,
                    false,
                    true
                )
                // The enabled state is set once here, from whether playback is running right now.
                enabled = _isPlaying.value
            }
        } catch (e: Exception) {
            // Creating a Visualizer can fail, for example without the audio recording permission;
            // the error is printed and the bars keep their values.
            e.printStackTrace()
        }
    }

    private fun processFft(fft: ByteArray) {
        val numBars = 20
        val magnitudes = FloatArray(numBars)

        // Procesar frecuencias FFT
        for (i in 0 until numBars) {
            // Android's Visualizer FFT puts the real parts of the zero and Nyquist bins in bytes 0
            // and 1, then real and imaginary pairs. So bar i reads bin i + 1: bar 0 uses bytes 2
            // and 3, and bar 19 uses bytes 40 and 41.
            val fBin = i * 2 + 2
            val rfk = fft[fBin].toInt()
            val ifk = fft[fBin + 1].toInt()
            // Bytes are signed, so each part is in the range -128 to 127. Parts 3 and 4 give a
            // magnitude of 5, stored as 5 / 64 ≈ 0.078.
            val magnitude = Math.hypot(rfk.toDouble(), ifk.toDouble()).toFloat()
            magnitudes[i] = magnitude / 64f
        }
        // A new list replaces the state, so Compose readers recompose with all 20 bars at once.
        _visualizerData.value = magnitudes.toList()
    }

    // --- COMANDOS DE ECUALIZADOR ---
    fun toggleEq(enabled: Boolean) {
        // State is set first because applyEqToPlayer and saveEqToFirebase both read it.
        _isEqEnabled.value = enabled
        applyEqToPlayer()
        saveEqToFirebase()
    }

    fun updateEqBand(index: Int, value: Float) {
        val list = _eqBands.value.toMutableList()
        // index must be 0 to 4, or toMutableList's set throws.
        list[index] = value
        _eqBands.value = list
        // Any manual band edit marks the settings as Custom, and that label is saved with the
        // bands.
        _currentPreset.value = "Custom"
        applyEqToPlayer()
        saveEqToFirebase()
    }

    // --- APLICAR PRESETS DE ECUALIZACIÓN PROFESIONAL ---
    fun applyPreset(preset: String) {
        // The name is stored even when it matches no preset below.
        _currentPreset.value = preset
        // Unknown names keep the current bands, so only the label changes. Normal and Flat give
        // the same values.
        val newBands = when (preset) {
            "Normal" -> listOf(0f, 0f, 0f, 0f, 0f)
            "Heavy Metal" -> listOf(4f, 1f, 9f, 3f, 0f)
            "Hip Hop" -> listOf(5f, 3f, 0f, 1f, 3f)
            "Pop" -> listOf(3f, 2f, 0f, 1f, 2f)
            "Flat" -> listOf(0f, 0f, 0f, 0f, 0f)
            "Folk" -> listOf(3f, 0f, 0f, 2f, -1f)
            "Jazz" -> listOf(4f, 2f, 1f, 2f, 4f)
            "Rock" -> listOf(5f, 3f, -1f, 3f, 5f)
            "Dance" -> listOf(6f, 0f, 2f, 4f, 1f)
            "Classical" -> listOf(5f, 3f, 0f, 3f, 5f)
            else -> _eqBands.value
        }
        _eqBands.value = newBands
        applyEqToPlayer()
        saveEqToFirebase()
    }

    private fun applyEqToPlayer() {
        // A no-op before the controller connects; initPlayer and the snapshot listener call this
        // again later.
        val mediaController = player as? MediaController ?: return
        val command = SessionCommand("UPDATE_EQ", Bundle.EMPTY)
        val args = Bundle().apply {
            // Bands travel as a float array in the same order as eqBands, together with the
            // enabled flag.
            putFloatArray("eq_bands", _eqBands.value.toFloatArray())
            putBoolean("eq_enabled", _isEqEnabled.value)
        }
        mediaController.sendCustomCommand(command, args)
    }

    private fun saveEqToFirebase() {
        // Signed out, the settings live only in memory. Otherwise the three fields are merged into
        // the user document.
        val user = Firebase.auth.currentUser ?: return
        Firebase.firestore
            .collection("users")
            .document(user.uid)
            .set(
                mapOf(
                    "equalizer" to _eqBands.value,
                    "isEqEnabled" to _isEqEnabled.value,
                    "currentPreset" to _currentPreset.value
                ),
                SetOptions.merge()
            )
    }

    // --- COMANDOS DE SHUFFLE Y REPEAT ---
    fun toggleShuffleMode() {
        player?.let {
            // Only the controller is changed here; _isShuffleEnabled changes only if something
            // listening to the player updates it.
            it.shuffleModeEnabled = !it.shuffleModeEnabled
        }
    }

    fun toggleRepeatMode() {
        player?.let {
            // Cycles OFF to ALL to ONE and back to OFF; any other value goes to OFF.
            val nextMode = when (it.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_OFF
                else -> Player.REPEAT_MODE_OFF
            }
            it.repeatMode = nextMode
        }
    }

    private fun startPositionUpdater() {
        // Polls once per second until viewModelScope is cancelled in onCleared, reporting 0 while
        // there is no player.
        viewModelScope.launch {
            while (true) {
                _currentPosition.value = player?.currentPosition ?: 0L
                delay(1000)
            }
        }
    }

    fun seekTo(position: Long) {
        player?.seekTo(position)
    }

    fun togglePlayPause() {
        player?.let {
            // Acts on the controller's own isPlaying value rather than the mirrored state.
            if (it.isPlaying) it.pause() else it.play()
        }
    }

    fun playNext() {
        player?.seekToNext()
    }

    fun playPrevious() {
        // In Media3, seekToPrevious may restart the current item instead of moving back, depending
        // on the playback position.
        player?.seekToPrevious()
    }

    // --- COMANDO PRINCIPAL: INICIAR REPRODUCCIÓN ---
    fun playAudio(
        audio: Audio,
        playlist: List<Audio> = emptyList(),
        playlistId: String? = null,
        entryId: String? = null // Aislamiento de registros duplicados
    ) {
        // Recorded before the player check, so it is set even when there is no player.
        activePlaylistId = playlistId

        // Cargar la cola de carga según si estamos escuchando Favoritos/Home o alguna Playlist
        val mediaItems = if (playlistId != null) {
            // For a playlist, the queue follows the songIds order and each item's mediaId is its
            // entry id, so a song listed twice gives two items. Entries with no config, or whose
            // song is not in the library, are dropped.
            val currentPlaylist = _playlists.value.find { it.id == playlistId }
            currentPlaylist?.songIds?.mapNotNull { eid ->
                val config = currentPlaylist.songConfigs[eid] ?: return@mapNotNull null
                val audioFile = _audioList.value.find { it.id == config.songId } ?: return@mapNotNull null
                MediaItem.Builder()
                    .setMediaId(eid) // Registro único de entrada
                    .setUri(audioFile.uri)
                    .build()
            } ?: emptyList()
        } else {
            // Otherwise the given list is queued, or the whole library when that list is empty,
            // with the URI as mediaId.
            val currentDataList = if (playlist.isNotEmpty()) playlist else _audioList.value
            currentDataList.map { item ->
                MediaItem.Builder()
                    .setMediaId(item.uri.toString())
                    .setUri(item.uri)
                    .build()
            }
        }

        // Without a player, nothing below runs, so the queue, the current song and speed and pitch
        // stay unchanged.
        player?.let { mediaPlayer ->
            mediaPlayer.setMediaItems(mediaItems)

            // --- BUSCADOR DE INDICES EXACTO PARA PLAYLISTS ---
            val index = if (playlistId != null && entryId != null) {
                // The entry id picks the exact occurrence when the same song appears more than
                // once.
                mediaItems.indexOfFirst { it.mediaId == entryId }
            } else {
                val currentDataList = if (playlist.isNotEmpty()) playlist else _audioList.value
                // Searches the same list that built the queue, so the index lines up with the
                // media items.
                currentDataList.indexOfFirst { it.id == audio.id }
            }
            
            // A result of -1 leaves the player at the start of the new queue.
            if (index != -1) mediaPlayer.seekTo(index, 0)

            mediaPlayer.prepare()
            mediaPlayer.play()

            // Sincronizar metadatos con la configuración guardada de la entrada
            val currentPlaylistObj = _playlists.value.find { it.id == playlistId }
            // Uses the entry's config when entryId is given, else a config keyed by the plain song
            // id, which the loader also accepts.
            val config = if (entryId != null) {
                currentPlaylistObj?.songConfigs?.get(entryId)
            } else {
                currentPlaylistObj?.songConfigs?.get(audio.id.toString()) // Fallback y retrocompatibilidad
            }
            // A saved custom title overrides the library title only in the now-playing state.
            val finalTitle = config?.customTitle ?: audio.title
            
            _currentAudio.value = audio.copy(title = finalTitle)

            // Calibración de base de Beat
            if (config?.savedBaseBpm != null) {
                _baseBpm.value = config.savedBaseBpm
            } else {
                // With no saved BPM, the title is parsed: "Run 128 BPM" gives 128.
                _baseBpm.value = extractBpm(audio.title)
            }

            // Aplicar Speed y Pitch guardados del config directamente al reproductor
            if (config != null) {
                setPlaybackSpeed(config.speed)
                setPlaybackPitch(config.pitch)
            } else {
                setPlaybackSpeed(1f)
                setPlaybackPitch(1f)
            }
        }
    }

    // --- CONTROL DE VELOCIDAD MUSICAL INDEPENDIENTE DEL TONO ---
    fun setPlaybackSpeed(speed: Float) {
        _playbackSpeed.value = speed
        val pitch = _playbackPitch.value
        // PlaybackParameters takes both values, so the stored pitch is reused unchanged. With no
        // player the value is only stored and is applied on the next change of either value.
        player?.playbackParameters = PlaybackParameters(speed, pitch)
    }

    // --- CONTROL DE DIAPASÓN EN TIEMPO REAL INDEPENDIENTE DE LA VELOCIDAD ---
    fun setPlaybackPitch(pitch: Float) {
        _playbackPitch.value = pitch
        val speed = _playbackSpeed.value
        // Same as setPlaybackSpeed, with the stored speed reused.
        player?.playbackParameters = PlaybackParameters(speed, pitch)
    }

    // --- EXTRACTOR DE BPM ---
    internal fun extractBpm(title: String): Int {
        // The inline (?i) makes only the letters after it case-insensitive, so "128bpm" and "128
        // BPM" both match; the group captures the digits just before.
        val bpmRegex = Regex("(\\d+)\\s*(?i)BPM")
        val directMatch = bpmRegex.find(title)
        if (directMatch != null) {
            // A number too large for Int falls back to 120.
            return directMatch.groupValues[1].toIntOrNull() ?: 120
        }
        // Otherwise the last number from 40 to 250 is used: "Track 2 - 95" gives 95, and "Track 7"
        // gives 120. Numbers too large for Long are skipped.
        return Regex("\\d+").findAll(title)
            .mapNotNull { it.value.toLongOrNull() }
            .filter { it in 40L..250L }
            .toList()
            .lastOrNull()
            ?.toInt() ?: 120
    }

    // --- GESTIÓN DE FAVORITOS ---
    fun toggleFavorite(audio: Audio) {
        val user = Firebase.auth.currentUser
        if (user == null) {
            _showAuthAlert.value = true
            return
        }

        // The caller's copy decides the new value, so it should carry the current flag.
        val newIsFavorite = !audio.isFavorite

        // Actualizar la lista oficial. Esto disparará combine y removerá/agregará la canción de la lista de Home
        _audioList.update { list ->
            list.map {
                // Matched by id, so every library entry with this id changes.
                if (it.id == audio.id) it.copy(isFavorite = newIsFavorite) else it
            }
        }
        _favoritesList.value = _audioList.value.filter { it.isFavorite }

        // Keeps the now-playing copy in step, since it is a separate object from the library
        // entry.
        if (_currentAudio.value?.id == audio.id) {
            _currentAudio.value = _currentAudio.value?.copy(isFavorite = newIsFavorite)
        }

        viewModelScope.launch {
            // Writes the complete id list, so the cloud field matches local favorites after each
            // toggle; the listener's echo then marks the same ids again.
            val ids = _favoritesList.value.map { it.id }
            Firebase.firestore
                .collection("users")
                .document(user.uid)
                .set(mapOf("favorites" to ids), SetOptions.merge())
        }
    }

    fun dismissAuthAlert() {
        _showAuthAlert.value = false
    }

    // Limpiar todos los favoritos y las playlists en memoria
    fun clearFavorites() {
        // Only in memory: nothing is written to Firestore, so a later snapshot marks the stored
        // favorites and rebuilds the playlists again.
        _audioList.update { list ->
            list.map { it.copy(isFavorite = false) }
        }
        _favoritesList.value = emptyList()
        _playlists.value = emptyList()

        if (_currentAudio.value != null) {
            _currentAudio.value = _currentAudio.value?.copy(isFavorite = false)
        }
    }

    // --- LÓGICA DE EDICIÓN ROOTLESS: MODIFICAR LOS METADATOS DE LA CANCIÓN EN CALIENTE ---
    fun editAudioMetadata(audioId: Long, title: String, artist: String, album: String) {
        // In memory only; the next loadAudioData replaces the library from the repository and
        // drops these edits.
        _audioList.update { list ->
            list.map { if (it.id == audioId) it.copy(artist = artist, album = album, title = title) else it }
        }
        if (_currentAudio.value?.id == audioId) {
            _currentAudio.value = _currentAudio.value?.copy(artist = artist, album = album, title = title)
        }
    }

    // --- LÓGICA DE EDICIÓN ROOTLESS: CAMBIAR CARÁTULAS DE UN ÁLBUM ENTERO UNIVERSALMENTE Y PERSISTIR ---
    fun updateAlbumArtwork(albumName: String, newArtworkUri: Uri) {
        // Matches by album name, so all songs on that album change, including those in playlists
        // and favorites once those are rebuilt.
        _audioList.update { list ->
            list.map { if (it.album == albumName) it.copy(artworkUri = newArtworkUri) else it }
        }
        if (_currentAudio.value?.album == albumName) {
            _currentAudio.value = _currentAudio.value?.copy(artworkUri = newArtworkUri)
        }
        
        // PERSISTIR EN FIRESTORE
        val user = Firebase.auth.currentUser ?: return
        // Runs only for a signed-in user, after the local change above. The merge nests into the
        // albumArtworks map, so other albums' entries remain and only this album's key is set.
        viewModelScope.launch {
            Firebase.firestore
                .collection("users")
                .document(user.uid)
                .set(
                    mapOf("albumArtworks" to mapOf(albumName to newArtworkUri.toString())),
                    SetOptions.merge()
                )
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releasing the future also disconnects the controller if it has already connected.
        controllerFuture?.let {
            MediaController.releaseFuture(it)
        }
        // Frees the audio effect tied to the playback session.
        visualizer?.release()
        // Stops Firestore callbacks into this view model after it is cleared.
        userDocListener?.remove()
    }
}
