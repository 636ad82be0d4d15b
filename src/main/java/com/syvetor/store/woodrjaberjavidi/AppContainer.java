/*
 * Acts as the application object and the view-model factory, building the shared state at start-up
 * that screens reach through getInstance() or by casting getApplication(). onCreate first sets up
 * one Jackson mapper. With it, onCreate reads the bundled shop options and the cached cart,
 * customer and favourites from the private "cache" preferences, then loads the two fonts, builds
 * Retrofit on the same mapper and registers itself through ViewModelExtKt. The cart and favourites
 * change in memory and are written back only when their sync methods are called, while setCustomer
 * writes at once. Network APIs are made on demand from the one Retrofit instance.
 */
package com.syvetor.store.woodrjaberjavidi;

import android.app.Application;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvetor.store.woodrjaberjavidi.activity.BlogActivityNew.BlogViewModel;
import com.syvetor.store.woodrjaberjavidi.api.BlogApi;
import com.syvetor.store.woodrjaberjavidi.api.ProductApi;
import com.syvetor.store.woodrjaberjavidi.api.SMSLoginAPI;
import com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog.BuyBtnDialogViewModel;
import com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin.MobileFragment.MobileViewModel;
import com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin.SMSLoginViewModel;
import com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin.VerifyFragment.VerifyViewModel;
import com.syvetor.store.woodrjaberjavidi.model.Customer;
import com.syvetor.store.woodrjaberjavidi.model.Product;
import com.syvetor.store.woodrjaberjavidi.model.ProductAttribute;
import com.syvetor.store.woodrjaberjavidi.model.ShopOptionsV2;
import com.syvetor.store.woodrjaberjavidi.model.ShoppingCart;

import org.koin.android.architecture.ext.ViewModelExtKt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * The application: the shop's settings, the cart, customer, favourites and hint flags (each kept
 * in SharedPreferences as JSON), the typefaces, and the Retrofit APIs behind the view models.
 */
public class AppContainer extends Application implements ViewModelProvider.Factory {

    private static final String TAG = "AppContainer";
    /**
     * Name of the single private preferences file that holds every key below, both the JSON
     * entries and the tap-target flag.
     */
    private static final String CACHE = "cache";
    private static final String CART = "shopping_cart";
    private static final String CUSTOMER = "customer";
    private static final String FAVORITES = "favorite_products";
    private static final String PRODUCT_TAP_TARGET = "product_tap_target_shown";

    /**
     * Set in onCreate, so getInstance() returns null only if it is called before the application
     * has been created.
     */
    private static AppContainer sInstance;

    /**
     * The cache, the shop-options parsing, the Retrofit converter and the screens (through
     * getObjectMapper) all share this mapper, so they read and write JSON with the same settings.
     */
    private ObjectMapper mObjectMapper;
    private ShopOptionsV2 mShopOptions;
    /**
     * Never null after onCreate: an absent or unreadable cache entry and setShoppingCart(null)
     * both fall back to an empty cart.
     */
    private ShoppingCart mShoppingCart;
    /**
     * Null when no customer is stored; CustomActivity.checkForLogin opens sign-in when this is
     * null and the shop forces login.
     */
    private Customer mCustomer;
    /**
     * Keyed by product id, which is how productIsInFavorites looks products up; never null after
     * onCreate.
     */
    private Map<Integer, Product> mFavoriteProducts;
    private Typeface mIranSansRegularTypeFace, mIranSansBoldTypeFace;
    private Retrofit mRetrofit;

    public static AppContainer getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else in onCreate, so code reached from the rest of start-up can
        // already call getInstance().
        sInstance = this;
        // Models are written from their @JsonProperty fields only, so derived getters such as
        // Product.getPriceValue() stay out of the cache.
        mObjectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        // A read failure becomes an IllegalStateException, which ends start-up, because every
        // settings getter below dereferences mShopOptions without a check.
        try {
            mShopOptions = mObjectMapper.readValue(getResources().openRawResource(R.raw.shop_options), ShopOptionsV2.class);
        } catch (IOException e) {
            throw new IllegalStateException("shop_options.json", e);
        }
        // A missing or corrupt entry reads as null (see readCache), so the cart and favourites get
        // empty fallbacks, while the customer keeps null as meaning none is stored.
        mShoppingCart = readCache(CART, new TypeReference<ShoppingCart>() {});
        if (mShoppingCart == null) mShoppingCart = new ShoppingCart();
        mCustomer = readCache(CUSTOMER, new TypeReference<Customer>() {});
        mFavoriteProducts = readCache(FAVORITES, new TypeReference<HashMap<Integer, Product>>() {});
        if (mFavoriteProducts == null) mFavoriteProducts = new HashMap<>();
        mIranSansRegularTypeFace = ResourcesCompat.getFont(this, R.font.irsans_regular);
        mIranSansBoldTypeFace = ResourcesCompat.getFont(this, R.font.irsans_bold);
        // Built on the same mapper, so responses ignore unknown fields and requests skip getters
        // just as the cache does; the call adapter lets API methods return RxJava 2 types.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.base_url))
                .addConverterFactory(JacksonConverterFactory.create(mObjectMapper))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        // Registered last, after mRetrofit exists, because create() builds the APIs from it.
        ViewModelExtKt.setViewModelFactory(this);
    }

    /**
     * Makes the view models that the Koin stand-in asks for.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Each call builds a new model with its own API proxy. SMSLoginViewModel takes no API, and
        // any other class fails with IllegalArgumentException.
        if (modelClass == BlogViewModel.class) return (T) new BlogViewModel(mRetrofit.create(BlogApi.class));
        if (modelClass == BuyBtnDialogViewModel.class) return (T) new BuyBtnDialogViewModel(getProductApi());
        if (modelClass == MobileViewModel.class) return (T) new MobileViewModel(mRetrofit.create(SMSLoginAPI.class));
        if (modelClass == VerifyViewModel.class) return (T) new VerifyViewModel(mRetrofit.create(SMSLoginAPI.class));
        if (modelClass == SMSLoginViewModel.class) return (T) new SMSLoginViewModel();
        throw new IllegalArgumentException("Unknown view model " + modelClass);
    }

    /**
     * Returns null both when the key was never written and when the stored JSON can't be parsed;
     * the parse error is logged, and callers can't tell the two cases apart.
     */
    private <T> T readCache(String key, TypeReference<T> type) {
        String json = getSharedPreferences(CACHE, MODE_PRIVATE).getString(key, null);
        if (json == null) return null;
        try {
            return mObjectMapper.readValue(json, type);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * A null value stores null, which SharedPreferences treats as removing the key. apply() saves
     * in the background, and if serialising fails nothing is applied, so the old entry stays.
     */
    private void writeCache(String key, Object value) {
        SharedPreferences.Editor editor = getSharedPreferences(CACHE, MODE_PRIVATE).edit();
        try {
            editor.putString(key, value == null ? null : mObjectMapper.writeValueAsString(value)).apply();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public ObjectMapper getObjectMapper() {
        return mObjectMapper;
    }

    public ShopOptionsV2 getShopOptions() {
        return mShopOptions;
    }

    /**
     * Falls back to "fa" when the options name no language; CustomActivity builds its
     * number-format Locale from this value.
     */
    public String getDefaultLang() {
        return mShopOptions.getDefaultLanguage() != null ? mShopOptions.getDefaultLanguage() : "fa";
    }

    public String getCurrencyString() {
        return mShopOptions.getCurrency();
    }

    public boolean appIsInCatalogMode() {
        return mShopOptions.isCatalogMode();
    }

    public boolean isHasEasyShoppingCartPlugin() {
        return mShopOptions.isEasyShoppingCart();
    }

    public boolean isHasProductExpirationDatePlugin() {
        return mShopOptions.isProductExpirationDate();
    }

    public boolean isHasFreeDownloadPlugin() {
        return mShopOptions.isFreeDownload();
    }

    public boolean isHasCustomTabs() {
        return mShopOptions.isCustomTabs();
    }

    public boolean isCartRedirectAfterAdd() {
        return mShopOptions.isCartRedirectAfterAdd();
    }

    public boolean storeIsOpen() {
        return mShopOptions.isStoreOpen();
    }

    public Typeface getIranSansRegularTypeFace() {
        return mIranSansRegularTypeFace;
    }

    public Typeface getIranSansBoldTypeFace() {
        return mIranSansBoldTypeFace;
    }

    public ShoppingCart getShoppingCart() {
        return mShoppingCart;
    }

    /**
     * Replaces the cart in memory only; call syncShoppingCartWithCache to persist it.
     */
    public void setShoppingCart(ShoppingCart shoppingCart) {
        mShoppingCart = shoppingCart != null ? shoppingCart : new ShoppingCart();
    }

    /**
     * Saves whatever the current cart object holds, so changes made through getShoppingCart() are
     * stored only when this runs.
     */
    public void syncShoppingCartWithCache() {
        writeCache(CART, mShoppingCart);
    }

    public Customer getCustomer() {
        return mCustomer;
    }

    /**
     * Unlike the cart, the customer is written at once; passing null clears the stored customer.
     */
    public void setCustomer(Customer customer) {
        mCustomer = customer;
        writeCache(CUSTOMER, customer);
    }

    /**
     * Returns the live map, not a copy: callers change it in place and then call
     * syncFavoriteProductsWithCache.
     */
    public Map<Integer, Product> getFavoriteProducts() {
        return mFavoriteProducts;
    }

    /**
     * The int id is boxed to match the Integer keys.
     */
    public boolean productIsInFavorites(int productId) {
        return mFavoriteProducts.containsKey(productId);
    }

    public void syncFavoriteProductsWithCache() {
        writeCache(FAVORITES, mFavoriteProducts);
    }

    /**
     * False until setProductTapTargetShown runs; nothing here sets it back, so the flag only ever
     * goes from false to true.
     */
    public boolean getProductTapTargetShown() {
        return getSharedPreferences(CACHE, MODE_PRIVATE).getBoolean(PRODUCT_TAP_TARGET, false);
    }

    public void setProductTapTargetShown() {
        getSharedPreferences(CACHE, MODE_PRIVATE).edit().putBoolean(PRODUCT_TAP_TARGET, true).apply();
    }

    /**
     * Nothing reads the attributes yet, so an empty map is enough.
     */
    public HashMap<String, ProductAttribute> getProductAttributes() {
        return new HashMap<>();
    }

    /**
     * Creates a fresh Retrofit proxy on each call, so create() and ProductReviewsActivity each get
     * their own.
     */
    public ProductApi getProductApi() {
        return mRetrofit.create(ProductApi.class);
    }
}
