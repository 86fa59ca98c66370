package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.data.UserPreferences
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.AuthUser
import com.example.familytracker.network.UserDbRecord
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.mindrot.jbcrypt.BCrypt

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // ─── Shared preferences ──────────────────────────────────────────────────
    private val prefs = UserPreferences(application)

    // ─── Auth state ───────────────────────────────────────────────────────────
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)

    // ─── Generic UI messages (errors, success) ────────────────────────────────
    private val _uiMessage = MutableStateFlow<String?>(null)

    // ─── Global loading state ─────────────────────────────────────────────────
    private val _isLoading = MutableStateFlow(false)

    // ─── Login ────────────────────────────────────────────────────────────────

    fun login(email: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val cleanEmail = email.trim().lowercase()

                // Consulta el usuario por correo con todas las columnas
                val dbUser = ApiClient.postgrestClient.from("users")
                    .select(columns = Columns.ALL) {
                        filter {
                            eq("email", cleanEmail)
                        }
                    }.decodeList<UserDbRecord>().firstOrNull()

                if (dbUser != null) {
                    val isPasswordCorrect = try {
                        BCrypt.checkpw(password, dbUser.password_hash)
                    } catch (e: Exception) {
                        false
                    }

                    if (isPasswordCorrect) {
                        val authUser = AuthUser(dbUser.id, dbUser.name, dbUser.email, dbUser.created_at)

                        // 1. Guardar los datos de sesión
                        prefs.saveAuthData(dbUser.email, dbUser.id, dbUser.name, dbUser.email)
                        _authState.value = AuthState.Authenticated(authUser)

                        // 2. Consultar el estado de la suscripción
                        checkSubscriptionStatus(dbUser.id)

                        unlockUi()
                        return@launch
                    }
                }

                // Si falla la validación
                _uiMessage.value = "Correo o contraseña incorrectos."
                _authState.value = AuthState.Error("Correo o contraseña incorrectos.")

            } catch (e: Exception) {
                Log.e("AppVM", "Login failed: ${e.message}")
                _uiMessage.value = "Error al conectar con Supabase."
                _authState.value = AuthState.Error("Error al conectar con Supabase.")
            } finally {
                _isLoading.value = false
            }
        }
    }
}
