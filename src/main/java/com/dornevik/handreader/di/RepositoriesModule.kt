/*
 * Binds the data repository and the CCNet helper as shared singletons, while each request for a
 * socket connection gets its own new instance.
 */
package com.dornevik.handreader.di

import com.dornevik.handreader.ccnet.CCNet
import com.dornevik.handreader.ccnet.ICCNetHelper
import com.dornevik.handreader.ccnet.ISocketConnection
import com.dornevik.handreader.ccnet.SocketConnection
import com.dornevik.handreader.data.DataRepository
import com.dornevik.handreader.utils.InjectorUtils
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val repositoriesModule = module {
    single<DataRepository> { InjectorUtils.provideDataRepository(androidContext()) }
    single<ICCNetHelper> { CCNet.CCNetHelpers }
    // Unlike single, factory builds a new SocketConnection on every injection.
    factory<ISocketConnection> { SocketConnection() }
}
