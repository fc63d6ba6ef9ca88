/*
 * Creates every screen ViewModel through one factory. On each create call it reads the Application
 * and a SavedStateHandle from the creation extras, then matches the requested class against a
 * fixed list and calls that class's constructor. CreateProblemViewModel is the only one also given
 * the Application, while MyProblemsViewModel and TestListViewModel take no arguments.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Provider de ViewModels de la aplicación.
 * Proporciona una Factory que crea y proporciona ViewModels con su contexto adecuado.
 * Utiliza SavedStateHandle para la restauración de estado.
 */
object AppViewModelProvider {
    val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(
            modelClass: Class<T>,
            extras: CreationExtras
        ): T {
            // checkNotNull throws IllegalStateException when the extras carry no Application. This
            // runs before any class is matched, so even ViewModels that never use the Application
            // fail in that case.
            val app = checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
            // A SavedStateHandle is built on every call, even for ViewModels that ignore it. It
            // throws when the extras lack the saved-state registry owner or the ViewModelStore
            // owner.
            val savedStateHandle = extras.createSavedStateHandle()

            // isAssignableFrom also accepts a supertype, and the first match wins. For example, a
            // request for ViewModel itself returns a ProblemScreenViewModel. Unlisted classes
            // throw IllegalArgumentException.
            return when {
                modelClass.isAssignableFrom(ProblemScreenViewModel::class.java) ->
                    ProblemScreenViewModel(savedStateHandle) as T

                modelClass.isAssignableFrom(RoomSelectViewModel::class.java) ->
                    RoomSelectViewModel(savedStateHandle) as T

                modelClass.isAssignableFrom(CreateProblemViewModel::class.java) ->
                    CreateProblemViewModel(app, savedStateHandle) as T

                modelClass.isAssignableFrom(ProblemDetailsViewModel::class.java) ->
                    ProblemDetailsViewModel(savedStateHandle) as T

                modelClass.isAssignableFrom(MyProblemsViewModel::class.java) ->
                    MyProblemsViewModel() as T

                modelClass.isAssignableFrom(TestListViewModel::class.java) ->
                    TestListViewModel() as T

                modelClass.isAssignableFrom(LobbyViewModel::class.java) ->
                    LobbyViewModel(savedStateHandle) as T

                modelClass.isAssignableFrom(TestViewModel::class.java) ->
                    TestViewModel(savedStateHandle) as T

                modelClass.isAssignableFrom(RankingViewModel::class.java) ->
                    RankingViewModel(savedStateHandle) as T

                modelClass.isAssignableFrom(TestDetailsViewModel::class.java) ->
                    TestDetailsViewModel(savedStateHandle) as T

                modelClass.isAssignableFrom(DetallesTestViewModel::class.java) ->
                    DetallesTestViewModel(savedStateHandle) as T

                modelClass.isAssignableFrom(TeacherTestDetailsViewModel::class.java) ->
                    TeacherTestDetailsViewModel(savedStateHandle) as T

                modelClass.isAssignableFrom(ScapeRoomDetailsViewModel::class.java) ->
                    ScapeRoomDetailsViewModel(savedStateHandle) as T

                modelClass.isAssignableFrom(StudentProfileViewModel::class.java) ->
                    StudentProfileViewModel(savedStateHandle) as T

                else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
        }
    }
}
