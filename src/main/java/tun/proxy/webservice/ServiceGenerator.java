/*
 * Creates Retrofit service implementations from one shared static configuration that uses Gson for
 * JSON. The first createService call attaches a body-logging OkHttp client, limited to one request
 * at a time, and rebuilds Retrofit. Later calls reuse that instance.
 */
package tun.proxy.webservice;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {
	public static final String BASE_URL = "http://203.0.113.1:5080/api/";

	private static GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create();
	private static HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.BODY);
	private static Dispatcher dispatcher = new Dispatcher();
	private static OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
	private static Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl(BASE_URL)
            .addConverterFactory(gsonConverterFactory);
	/**
	 * This instance has no custom client; createService replaces it before it creates any service.
	 */
	private static Retrofit retrofit = retrofitBuilder.build();

	public static <S> S createService(Class<S> serviceClass) {
		// The logging client is configured only on the first call
		if (!okhttpBuilder.interceptors().contains(httpLoggingInterceptor)) {
			// With a limit of one request, calls from every service created here are queued and
			// run one after another.
			dispatcher.setMaxRequests(1);

			okhttpBuilder.addInterceptor(httpLoggingInterceptor);
			okhttpBuilder.dispatcher(dispatcher);
			retrofitBuilder.client(okhttpBuilder.build());
			retrofit = retrofitBuilder.build();
		}
		return retrofit.create(serviceClass);
	}
}
