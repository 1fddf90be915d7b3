/*
 * Uploads the bytes behind a content Uri to the history-parsing API and passes the reply to
 * applyHistoryResponse. A missing apiFactory, unreadable bytes or a thrown request each end with a
 * status message instead. Every write to the passed MutableState values runs on Dispatchers.Main.
 */
package ru.renlanor.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import ru.renlanor.app.data.AppState
import ru.renlanor.app.net.RepairHistoryItem
import ru.renlanor.app.vm.readAllBytes

internal suspend fun parseHistoryFile(
  appState: AppState,
  context: Context,
  uri: Uri,
  historyStatus: MutableState<String>,
  historyItems: MutableState<List<RepairHistoryItem>>,
) {
  val apiFactory = appState.apiFactory ?: return withContext(Dispatchers.Main) { setHistoryApiNotReadyStatus(historyStatus) }

  // A null result from readAllBytes stops the upload with a read-failure status.
  val bytes = readAllBytes(context.contentResolver.openInputStream(uri)) ?: return withContext(Dispatchers.Main) {
    setHistoryReadFailedStatus(historyStatus)
  }

  val requestBody = bytes.toRequestBody("application/octet-stream".toMediaType())
  val part = MultipartBody.Part.createFormData("file", "history.bin", requestBody)

  // A blank token means the request goes out without authorization.
  val token = appState.accessTokenFlow(context).first().trim().takeIf { it.isNotEmpty() }?.let { "Bearer $it" }

  // Any exception from the call ends the function after showing its message, so
  // applyHistoryResponse never runs in that case.
  val response = try {
    apiFactory.api.parseHistory(token, part)
  } catch (e: Exception) {
    withContext(Dispatchers.Main) { historyStatus.value = "Ошибка распознавания: ${e.message}" }
    return
  }

  withContext(Dispatchers.Main) {
    applyHistoryResponse(response, historyItems, historyStatus)
  }
}
