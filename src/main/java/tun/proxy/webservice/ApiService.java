/*
 * Retrofit interface that fetches a JSON list of proxy entries from a full URL supplied on each
 * call.
 */
package tun.proxy.webservice;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

import tun.proxy.webservice.model.UrlResponseModel;

public interface ApiService {
	@GET
	public Call<List<UrlResponseModel>> getUrls(@Url String url);
}
