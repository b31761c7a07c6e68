-- Reads the page, takes the album service and ids from it, asks the service over Hessian
-- and builds the media link from its answer.

local page, result = "", ""

function g_setVersion(v) return v end
function g_setDevice(d) return d end
function g_setTimebase(t) return t end

function main(url)
	page, result = url, ""
	return '{"nextRule":"readPage","type":"data","protocol":"http","method":"get","urls":["' .. url .. '"]}'
end

function readPage(ok, html, header)
	local service, aid, tid, epi = html:match('service="([^"]+)" albumid="(%d+)" tvid="(%d+)" epi="(%d+)"')
	if ok ~= "1" or not service then
		return '{"nextRule":"err","errno":"0104","errinfo":"page not read"}'
	end
	return '{"nextRule":"readAlbum","type":"data","protocol":"iqiyiHessian","method":"post","urls":["' .. service
		.. '"],"iqiyiData":{"albumid":"' .. aid .. '","tvId":"' .. tid .. '","epiStr":"' .. epi .. '"}}'
end

function readAlbum(ok, vid, header)
	if ok ~= "1" then
		return '{"nextRule":"err","errno":"0104","errinfo":"album not read"}'
	end
	local link = page:match("^(%a+://[^/]+)") .. "/media/" .. vid .. ".mp4"
	result = '[{"page":"' .. page .. '","curext":"mp4","urllist":[{"bittype":"HD","bitrate":1500,"dullist":[{"url":"' .. link .. '"}]}]}]'
	return '{"nextRule":"end"}'
end

function getFinalResult()
	return result
end
