/*
 * Builds the DataRepository from the file, passing and unique DAOs of the AppDatabase singleton,
 * calling AppDatabase.getInstance once per DAO; DataRepository.getInstance decides whether a new
 * repository is made.
 */
package com.dornevik.handreader.utils

import android.content.Context
import com.dornevik.handreader.data.AppDatabase
import com.dornevik.handreader.data.DataRepository

object InjectorUtils {
    fun provideDataRepository(context: Context): DataRepository {
            return DataRepository.getInstance(
                AppDatabase.getInstance(context).fileDao(),
                AppDatabase.getInstance(context).passingDao(),
                AppDatabase.getInstance(context).uniqueDao()
            )
    }
}
