/*
 * Registers the app's native bridge modules with React Native as a lazy package. getNativeModules
 * returns ModuleSpec entries, each pairing a module class with a Provider that constructs it from
 * the shared ReactApplicationContext, so a module object is only made when its Provider is asked,
 * not when the package is built. Module metadata comes from getReactModuleInfoProvider by
 * reflection. Adding a bridge means adding one more spec block of the same shape.
 */
package com.salesforce.chatter.reactnative;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.salesforce.androidsdk.reactnative.bridge.SmartStoreReactBridge;
import com.salesforce.androidsdk.reactnative.bridge.SmartSyncReactBridge;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

public class InboxReactPackage extends LazyReactPackage {

    @Override
    public List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext) {
        // Copied into a final local so the anonymous Provider classes below can capture it; every
        // module receives this same context.
        final ReactApplicationContext context = reactContext;
        List<ModuleSpec> modules = new ArrayList<>();

        // Each Provider builds a new instance on every get() call; the package itself keeps no
        // module objects.
        modules.add(
                ModuleSpec.nativeModuleSpec(
                        SalesforceNetReactBridge.class,
                        new Provider<NativeModule>() {
                            @Override
                            public NativeModule get() {
                                return new SalesforceNetReactBridge(context);
                            }
                        }
                )
        );

        modules.add(
                ModuleSpec.nativeModuleSpec(
                        SalesforceOauthReactBridge.class,
                        new Provider<NativeModule>() {
                            @Override
                            public NativeModule get() {
                                return new SalesforceOauthReactBridge(context);
                            }
                        }
                )
        );

        // SmartStoreReactBridge and SmartSyncReactBridge come from the SDK's React Native bridge
        // package rather than this one, but are registered the same way.
        modules.add(
                ModuleSpec.nativeModuleSpec(
                        SmartStoreReactBridge.class,
                        new Provider<NativeModule>() {
                            @Override
                            public NativeModule get() {
                                return new SmartStoreReactBridge(context);
                            }
                        }
                )
        );

        modules.add(
                ModuleSpec.nativeModuleSpec(
                        SmartSyncReactBridge.class,
                        new Provider<NativeModule>() {
                            @Override
                            public NativeModule get() {
                                return new SmartSyncReactBridge(context);
                            }
                        }
                )
        );

        // The remaining specs register this package's own Inbox bridges, including
        // InboxSalesforceReactBridge, whose getName gives the JS-side module name.
        modules.add(
                ModuleSpec.nativeModuleSpec(
                        InboxInstrumentationReactBridge.class,
                        new Provider<NativeModule>() {
                            @Override
                            public NativeModule get() {
                                return new InboxInstrumentationReactBridge(context);
                            }
                        }
                )
        );

        modules.add(
                ModuleSpec.nativeModuleSpec(
                        InboxLoggingReactBridge.class,
                        new Provider<NativeModule>() {
                            @Override
                            public NativeModule get() {
                                return new InboxLoggingReactBridge(context);
                            }
                        }
                )
        );

        modules.add(
                ModuleSpec.nativeModuleSpec(
                        InboxNavigationReactBridge.class,
                        new Provider<NativeModule>() {
                            @Override
                            public NativeModule get() {
                                return new InboxNavigationReactBridge(context);
                            }
                        }
                )
        );

        modules.add(
                ModuleSpec.nativeModuleSpec(
                        InboxCalendarReactBridge.class,
                        new Provider<NativeModule>() {
                            @Override
                            public NativeModule get() {
                                return new InboxCalendarReactBridge(context);
                            }
                        }
                )
        );

        modules.add(
                ModuleSpec.nativeModuleSpec(
                        InboxInsightReactBridge.class,
                        new Provider<NativeModule>() {
                            @Override
                            public NativeModule get() {
                                return new InboxInsightReactBridge(context);
                            }
                        }
                )
        );

        modules.add(
                ModuleSpec.nativeModuleSpec(
                        InboxSalesforceReactBridge.class,
                        new Provider<NativeModule>() {
                            @Override
                            public NativeModule get() {
                                return new InboxSalesforceReactBridge(context);
                            }
                        }
                )
        );

        // The list is rebuilt on every call and holds ten specs in a fixed order.
        return modules;
    }

    /**
     * Delegates to LazyReactPackage, which derives the module info by reflection instead of from a
     * hand-written provider.
     */
    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
    }
}
