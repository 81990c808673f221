package com.example.oryx.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.oryx.viewmodel.AuthState
import com.example.oryx.viewmodel.AuthViewModel
import com.example.oryx.viewmodel.ThemeViewModel

/** Route "auth": e-mail and password; a successful sign-in goes back, a failure shows its message. */
@Composable
fun AuthScreen(authViewModel: AuthViewModel, themeViewModel: ThemeViewModel, navController: NavController) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val authState = authViewModel.authState.value
    val fsMultiplier = themeViewModel.fontSizeMultiplier.value

    LaunchedEffect(authState) {
        if (authState is AuthState.Authenticated) navController.popBackStack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(themeViewModel.getCurrentBackgroundBrush())
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            themeViewModel.translate("login"),
            color = Color.White, fontSize = (28 * fsMultiplier).sp, fontWeight = FontWeight.ExtraBold
        )
        OutlinedTextField(
            value = email, onValueChange = { email = it },
            label = { Text("Email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        if (authState is AuthState.Error) {
            Text(authState.message, color = Color(0xFFFF5252), fontSize = (14 * fsMultiplier).sp)
        }
        Button(onClick = { authViewModel.signIn(email, password) }, modifier = Modifier.fillMaxWidth()) {
            Text(themeViewModel.translate("login"), fontSize = (16 * fsMultiplier).sp)
        }
    }
}
