/*
 * Holds the state of an IPTV client screen as StateFlows and loads it from an Xtream-style
 * player_api.php server through OkHttp. A code login through urukRepository fills currentAuth.
 * Every later fetch and getStreamUrl reads it, so they do nothing, or return "", until a login
 * succeeds, and logout clears it again. Category, stream and series fetches run in viewModelScope
 * and raise isLoading while they run. They publish lists that filteredCategories and
 * filteredStreams narrow by one shared search query. Saved accounts, stream format and accent
 * color persist in the "iptv_prefs" shared preferences.
 */
package com.valvovik.one.ui

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valvovik.one.data.Account
import com.valvovik.one.data.AppConfig
import com.valvovik.one.data.IptvChannel
import com.valvovik.one.data.UrukRepository
import com.valvovik.one.data.XtreamAuth
import com.valvovik.one.data.XtreamCategory
import com.valvovik.one.data.XtreamEpisode
import com.valvovik.one.data.XtreamSeriesInfo
import com.valvovik.one.data.XtreamStream
import java.net.NetworkInterface
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One client is reused by every request safeGetText makes; internal visibility lets other
     * classes in the same module issue calls through it too.
     */
    internal val client = OkHttpClient()
    private val urukRepository = UrukRepository()
    /**
     * Declared before _streamFormat and _accentColor because Kotlin runs property initializers top
     * to bottom, and those initializers read this field.
     */
    private val sharedPrefs = application.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

    private val _accounts = MutableStateFlow<List<Account>>(emptyList())
    val accounts: StateFlow<List<Account>> = _accounts

    private val _channels = MutableStateFlow<List<IptvChannel>>(emptyList())
    val channels: StateFlow<List<IptvChannel>> = _channels

    private val _xtreamCategories = MutableStateFlow<List<XtreamCategory>>(emptyList())
    val xtreamCategories: StateFlow<List<XtreamCategory>> = _xtreamCategories

    private val _xtreamStreams = MutableStateFlow<List<XtreamStream>>(emptyList())
    val xtreamStreams: StateFlow<List<XtreamStream>> = _xtreamStreams

    private val _xtreamSeriesInfo = MutableStateFlow<XtreamSeriesInfo?>(null)
    val xtreamSeriesInfo: StateFlow<XtreamSeriesInfo?> = _xtreamSeriesInfo

    /**
     * Set directly by selectCategory, and replaced with the first category by
     * fetchXtreamCategories when a new list no longer contains it.
     */
    private val _selectedCategory = MutableStateFlow<XtreamCategory?>(null)
    val selectedCategory: StateFlow<XtreamCategory?> = _selectedCategory

    private val _selectedStream = MutableStateFlow<XtreamStream?>(null)
    val selectedStream: StateFlow<XtreamStream?> = _selectedStream

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    /**
     * Recomputed whenever the categories or the query change. An empty query passes the list
     * through, otherwise a case-insensitive substring match applies, so "spo" keeps "Sports HD".
     * WhileSubscribed(5000) keeps the combine running for five seconds after the last collector
     * leaves, and collectors see emptyList until the first result.
     */
    val filteredCategories = combine(_xtreamCategories, _searchQuery) { categories, query ->
        if (query.isEmpty()) categories else categories.filter { it.categoryName.contains(query, ignoreCase = true) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Filters streams by name with the same query, so one search text narrows both categories and
     * streams.
     */
    val filteredStreams = combine(_xtreamStreams, _searchQuery) { streams, query ->
        if (query.isEmpty()) streams else streams.filter { it.name.contains(query, ignoreCase = true) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Has no replay or buffer: a message emitted while nothing collects is dropped, and a
     * collector that subscribes later never sees it.
     */
    private val _loginError = MutableSharedFlow<String>()
    val loginError: SharedFlow<String> = _loginError.asSharedFlow()

    private val _loginSuccess = MutableSharedFlow<Unit>()
    val loginSuccess: SharedFlow<Unit> = _loginSuccess.asSharedFlow()

    private val _expiryDate = MutableStateFlow("")
    val expiryDate: StateFlow<String> = _expiryDate

    /**
     * Holds "0" until fetchUsersCount replaces it with the trimmed text the server returns.
     */
    private val _usersCount = MutableStateFlow("0")
    val usersCount: StateFlow<String> = _usersCount

    /**
     * Mirrors the private currentAuth below for the UI; loginWithCode sets both together and
     * logout clears both.
     */
    private val _currentAuth = MutableStateFlow<XtreamAuth?>(null)
    val currentAuthData: StateFlow<XtreamAuth?> = _currentAuth

    /**
     * Falls back to "ts" both when nothing is saved and when getString returns null.
     */
    private val _streamFormat = MutableStateFlow(sharedPrefs.getString("stream_format", "ts") ?: "ts")
    val streamFormat: StateFlow<String> = _streamFormat

    /**
     * The literal is only the default used when no color has been saved yet.
     */
    private val _accentColor = MutableStateFlow(sharedPrefs.getLong("accent_color", 0xFFFF9800L))
    val accentColor: StateFlow<Long> = _accentColor

    /**
     * Computed once at construction; getApplication already works here because the
     * AndroidViewModel constructor has stored the application.
     */
    private val _macAddress = MutableStateFlow(readMacAddress())
    val macAddress: StateFlow<String> = _macAddress

    private val _deviceKey = MutableStateFlow(generateDeviceKey())
    val deviceKey: StateFlow<String> = _deviceKey

    /**
     * Read synchronously by the fetch functions and getStreamUrl, so they do not depend on
     * collecting the flow.
     */
    private var currentAuth: XtreamAuth? = null

    /**
     * Runs after every property initializer above, so _macAddress already holds its value when it
     * is saved. loadAccounts runs synchronously, and fetchUsersCount only launches a coroutine.
     */
    init {
        loadAccounts()
        fetchUsersCount()
        sharedPrefs.edit().putString("mac_address", _macAddress.value).apply()
    }

    fun setSearchQuery(query: String) { _searchQuery.value = query }

    fun setAccentColor(color: Long) {
        _accentColor.value = color
        sharedPrefs.edit().putLong("accent_color", color).apply()
    }

    /**
     * Walks the network interfaces in enumeration order and returns the first non-blank hardware
     * address. Interfaces with no hardware address are skipped. Any exception during enumeration
     * is swallowed, and the method falls back to ANDROID_ID and then to "unknown".
     */
    private fun readMacAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val ni = interfaces.nextElement()
                val hw = ni.hardwareAddress ?: continue
                // Each byte becomes two lowercase hex digits, and a negative byte prints as its
                // unsigned value, so -1 gives "ff" and 0x0A gives "0a".
                val mac = hw.joinToString(":") { "%02x".format(it) }
                // An empty hardware array joins to "" and is skipped here.
                if (mac.isNotBlank()) return mac
            }
        } catch (e: Exception) {}
        return Settings.Secure.getString(
            getApplication<Application>().contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"
    }

    // Six-digit key derived from the Android ID
    private fun generateDeviceKey(): String {
        val androidId = Settings.Secure.getString(
            getApplication<Application>().contentResolver, 
            Settings.Secure.ANDROID_ID
        ) ?: "0"
        // String.hashCode depends only on the characters, so the same ID always yields the same
        // key across launches.
        val hashCode = androidId.hashCode()
        // Keeps the last six decimal digits of the hash: a hash of -1234567890 gives 1234567890,
        // then 567890.
        val digits = Math.abs(hashCode) % 1000000
        // Left-pads short results, so 42 becomes "000042".
        return digits.toString().padStart(6, '0')
    }

    fun setStreamFormat(format: String) {
        _streamFormat.value = format
        sharedPrefs.edit().putString("stream_format", format).apply()
    }

    /**
     * safeGetText already turns failures into "", so a failed or empty response simply leaves the
     * count at "0".
     */
    private fun fetchUsersCount() {
        viewModelScope.launch {
            try {
                val responseText = safeGetText(AppConfig.USERS_COUNT_URL)
                if (responseText.isNotBlank()) {
                    _usersCount.value = responseText.trim()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A missing key reads as "[]". One malformed entry, such as an entry without "code", throws
     * and empties the whole list. Absent expireDate or addedDate read as "" and 0. The list is
     * exposed newest first by addedDate.
     */
    private fun loadAccounts() {
        val saved = sharedPrefs.getString("saved_accounts", "[]") ?: "[]"
        try {
            val json = JSONArray(saved)
            val list = mutableListOf<Account>()
            for (i in 0 until json.length()) {
                val obj = json.getJSONObject(i)
                list.add(Account(
                    code = obj.getString("code"),
                    expireDate = obj.optString("expireDate"),
                    addedDate = obj.optLong("addedDate")
                ))
            }
            _accounts.value = list.sortedByDescending { it.addedDate }
        } catch (e: Exception) { _accounts.value = emptyList() }
    }

    /**
     * Removes any entry with the same code before adding, so each code appears once and a repeated
     * login replaces the older entry.
     */
    private fun saveAccount(account: Account) {
        val currentList = _accounts.value.toMutableList()
        currentList.removeAll { it.code == account.code }
        currentList.add(account)
        _accounts.value = currentList.sortedByDescending { it.addedDate }

        // Stores currentList in insertion order, not sorted order; loadAccounts sorts on read, so
        // the stored order does not matter.
        val json = JSONArray()
        currentList.forEach { 
            val obj = JSONObject()
            obj.put("code", it.code)
            obj.put("expireDate", it.expireDate)
            obj.put("addedDate", it.addedDate)
            json.put(obj) 
        }
        sharedPrefs.edit().putString("saved_accounts", json.toString()).apply()
    }

    /**
     * Removes matching entries but keeps the current order. An unknown code leaves the list
     * unchanged, but preferences are still rewritten. The same three keys are written as in
     * saveAccount so loadAccounts can read them back.
     */
    fun deleteAccount(code: String) {
        val currentList = _accounts.value.toMutableList()
        currentList.removeAll { it.code == code }
        _accounts.value = currentList
        
        val json = JSONArray()
        currentList.forEach { 
            val obj = JSONObject()
            obj.put("code", it.code)
            obj.put("expireDate", it.expireDate)
            obj.put("addedDate", it.addedDate)
            json.put(obj) 
        }
        sharedPrefs.edit().putString("saved_accounts", json.toString()).apply()
    }

    /**
     * Clears session data only: saved accounts, the search query, series info and persisted
     * settings stay. Clearing currentAuth makes every later fetch return early.
     */
    fun logout() {
        _channels.value = emptyList()
        _xtreamCategories.value = emptyList()
        _xtreamStreams.value = emptyList()
        _selectedCategory.value = null
        _selectedStream.value = null
        _expiryDate.value = ""
        _currentAuth.value = null
        currentAuth = null
    }

    /**
     * Runs the blocking call on the IO dispatcher. It returns the body text for a successful
     * response, and "" for an unsuccessful status, a null body or any exception, so callers test
     * isNotBlank instead of catching. use closes the response on every path.
     */
    private suspend fun safeGetText(url: String, useBearer: Boolean = false): String {
        return withContext(Dispatchers.IO) {
            val requestBuilder = Request.Builder()
                .url(url)
                .addHeader("User-Agent", "IPTVSmarters")
            if (useBearer) {
                requestBuilder.addHeader("Authorization", "Bearer your_token_here")
            }
            val request = requestBuilder.build()
            try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.body?.string() ?: "" else ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }
    }

    /**
     * Only stores the selection; streams for it are loaded by a separate fetchXtreamStreams call.
     */
    fun selectCategory(type: String, category: XtreamCategory) { _selectedCategory.value = category }
    fun selectStream(stream: XtreamStream) { _selectedStream.value = stream }

    fun loginWithCode(code: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val result = urukRepository.getUrukAccount(code)
                result.onSuccess { urukAccount ->
                    val auth = XtreamAuth(
                        success = true,
                        server = urukAccount.server.trim().let { if (it.startsWith("http")) it else "http://$it" }.removeSuffix("/"),
                        username = urukAccount.username,
                        password = urukAccount.password,
                        expireDate = urukAccount.expire_date,
                        totalUses = urukAccount.stats.total_uses,
                        uniqueUsers = urukAccount.stats.unique_users,
                        lastUse = urukAccount.stats.last_use
                    )
                    currentAuth = auth
                    _currentAuth.value = auth
                    // A null expire date is shown as "Unlimited".
                    _expiryDate.value = auth.expireDate ?: "Unlimited"
                    saveAccount(Account(code, urukAccount.expire_date))
                    _loginSuccess.emit(Unit)
                }.onFailure { e ->
                    _loginError.emit(e.message ?: "خطأ في التفعيل")
                }
            } catch (e: Exception) {
                _loginError.emit("خطأ تقني: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Returns without launching when no login is active or the type is not live, vod or series.
     */
    fun fetchXtreamCategories(type: String) {
        val auth = currentAuth ?: return
        val action = when(type) { "live" -> "get_live_categories"; "vod" -> "get_vod_categories"; "series" -> "get_series_categories"; else -> return }
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val url = "${auth.server}/player_api.php?username=${auth.username}&password=${auth.password}&action=$action"
                val responseText = safeGetText(url)
                if (responseText.isNotBlank()) {
                    // Parses on the Default dispatcher. A missing category_id or category_name
                    // throws, which drops the whole response and keeps the previous categories.
                    val categories = withContext(Dispatchers.Default) {
                        val json = JSONArray(responseText)
                        val list = mutableListOf<XtreamCategory>()
                        for (i in 0 until json.length()) {
                            val obj = json.getJSONObject(i)
                            list.add(XtreamCategory(obj.getString("category_id"), obj.getString("category_name")))
                        }
                        list
                    }
                    _xtreamCategories.value = categories
                    // Keeps the current selection when the new list contains it by equals;
                    // otherwise picks the first entry. An empty list leaves the selection
                    // untouched.
                    if (categories.isNotEmpty() && _selectedCategory.value !in categories) _selectedCategory.value = categories[0]
                }
            } catch (e: Exception) { e.printStackTrace() } finally { _isLoading.value = false }
        }
    }

    // The fetch still running for an earlier category; a newer one cancels it, so its answer is dropped.
    private var streamsJob: Job? = null

    fun fetchXtreamStreams(type: String, categoryId: String) {
        val auth = currentAuth ?: return
        val action = when(type) { "live" -> "get_live_streams"; "vod" -> "get_vod_streams"; "series" -> "get_series"; else -> return }
        // Cancels the earlier request before starting this one, so only the latest category's
        // streams are published.
        streamsJob?.cancel()
        streamsJob = viewModelScope.launch {
            _isLoading.value = true
            try {
                val url = "${auth.server}/player_api.php?username=${auth.username}&password=${auth.password}&action=$action&category_id=$categoryId"
                val responseText = safeGetText(url)
                if (responseText.isNotBlank()) {
                    val streams = withContext(Dispatchers.Default) {
                        val json = JSONArray(responseText)
                        val list = mutableListOf<XtreamStream>()
                        for (i in 0 until json.length()) {
                            val obj = json.getJSONObject(i)
                            // Series entries carry their id under "series_id" and their image
                            // under "cover"; optInt gives 0 when the key is absent.
                            val id = obj.optInt(if (type == "series") "series_id" else "stream_id")
                            list.add(XtreamStream(
                                num = obj.optInt("num"),
                                name = obj.optString("name"),
                                streamType = obj.optString("stream_type"),
                                streamId = id,
                                streamIcon = obj.optString(if (type == "series") "cover" else "stream_icon"),
                                categoryId = obj.optString("category_id"),
                                containerExtension = obj.optString("container_extension", "ts")
                            ))
                        }
                        list
                    }
                    _xtreamStreams.value = streams
                    // Auto-selects the first stream only for live lists and only when nothing is
                    // selected yet, so playback of a chosen channel is not replaced.
                    if (streams.isNotEmpty() && _selectedStream.value == null && type == "live") _selectedStream.value = streams[0]
                } else {
                    _xtreamStreams.value = emptyList()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { 
                e.printStackTrace()
                _xtreamStreams.value = emptyList()
            } finally { _isLoading.value = false }
        }
    }

    /**
     * Clears the previous series info before loading, so the old series is not shown while
     * waiting. A response without an "info" object throws and leaves the value null. Missing
     * "seasons" or "episodes" become empty collections.
     */
    fun fetchSeriesInfo(seriesId: Int) {
        val auth = currentAuth ?: return
        viewModelScope.launch {
            _isLoading.value = true
            _xtreamSeriesInfo.value = null
            try {
                val url = "${auth.server}/player_api.php?username=${auth.username}&password=${auth.password}&action=get_series_info&series_id=$seriesId"
                val responseText = safeGetText(url)
                if (responseText.isNotBlank()) {
                    val json = JSONObject(responseText)
                    val infoObj = json.getJSONObject("info")
                    val seasonsArr = json.optJSONArray("seasons") ?: JSONArray()
                    val episodesObj = json.optJSONObject("episodes") ?: JSONObject()

                    val seasonsList = mutableListOf<Int>()
                    for (i in 0 until seasonsArr.length()) {
                        seasonsList.add(seasonsArr.getJSONObject(i).optInt("season_number"))
                    }

                    // Episodes are grouped under each key of the "episodes" object exactly as the
                    // server names them, as strings.
                    val episodesMap = mutableMapOf<String, List<XtreamEpisode>>()
                    val keys = episodesObj.keys()
                    while(keys.hasNext()) {
                        val key = keys.next()
                        val epArr = episodesObj.getJSONArray(key)
                        val episodesList = mutableListOf<XtreamEpisode>()
                        for (i in 0 until epArr.length()) {
                            val epObj = epArr.getJSONObject(i)
                            episodesList.add(XtreamEpisode(
                                id = epObj.optString("id"),
                                title = epObj.optString("title"),
                                containerExtension = epObj.optString("container_extension", "mp4"),
                                season = epObj.optInt("season"),
                                episodeNum = epObj.optInt("episode_num")
                            ))
                        }
                        episodesMap[key] = episodesList
                    }

                    _xtreamSeriesInfo.value = XtreamSeriesInfo(
                        name = infoObj.optString("name"),
                        cover = infoObj.optString("cover"),
                        plot = infoObj.optString("plot"),
                        rating = infoObj.optString("rating"),
                        releaseDate = infoObj.optString("releaseDate"),
                        seasons = seasonsList.sorted(),
                        episodes = episodesMap
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Looks up the selection by streamId in the unfiltered list. It does nothing when nothing is
     * selected, the stream is not found, or it is already last: with three streams, index 2 stays
     * put.
     */
    fun playNextStream() {
        val streams = _xtreamStreams.value
        val currentIndex = streams.indexOfFirst { it.streamId == _selectedStream.value?.streamId }
        if (currentIndex != -1 && currentIndex < streams.size - 1) {
            _selectedStream.value = streams[currentIndex + 1]
        }
    }

    /**
     * Does nothing at index 0 or when the selection is not found (-1).
     */
    fun playPreviousStream() {
        val streams = _xtreamStreams.value
        val currentIndex = streams.indexOfFirst { it.streamId == _selectedStream.value?.streamId }
        if (currentIndex > 0) {
            _selectedStream.value = streams[currentIndex - 1]
        }
    }

    /**
     * An explicit extension wins. Otherwise live uses the saved stream format and everything else
     * "mp4". Live stream 101 with format "ts" gives "<server>/live/<username>/<password>/101.ts".
     * No login or an unknown type returns "".
     */
    fun getStreamUrl(streamId: Int, type: String, extension: String? = null): String {
        val auth = currentAuth ?: return ""
        val ext = extension ?: if (type == "live") _streamFormat.value else "mp4"
        return when (type) {
            "series" -> "${auth.server}/series/${auth.username}/${auth.password}/$streamId.$ext"
            "vod" -> "${auth.server}/movie/${auth.username}/${auth.password}/$streamId.$ext"
            "live" -> "${auth.server}/live/${auth.username}/${auth.password}/$streamId.$ext"
            else -> ""
        }
    }

    fun seekTo(position: Long) {}
    fun toggleMute() {}
    /**
     * Integer division truncates and minutes are not capped at 60, so 3,725,000 ms gives 3725 s
     * and "62:05".
     */
    fun formatTime(ms: Long): String {
        val totalSeconds = ms / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%02d:%02d", minutes, seconds)
    }
}
