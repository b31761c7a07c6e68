-- Stands in for the downloaded Lua script set that can't be had (plain, not encrypted).
-- LuaEngine calls main(page), which asks its rule loop to read the page and hand it to readPage;
-- readPage finds the first media link (.mp4, .m3u8, .flv, .ts) and ends the loop; getFinalResult
-- then answers the JSON that LocalParser reads.

local version, device, timebase = "", "", 0
local page, result = "", ""
local exts = { mp4 = true, m3u8 = true, flv = true, ts = true }

function g_setVersion(v) version = v return v end
function g_setDevice(d) device = d return d end
function g_setTimebase(t) timebase = tonumber(t) return t end

-- a JSON string
local function quote(s)
	return '"' .. (s:gsub('[%c"\\]', function(c) return string.format("\\u%04x", c:byte()) end)) .. '"'
end

-- the link made absolute against the page
local function resolve(link)
	if link:match("^%a[%w+.-]*:") then return link end
	local scheme, host = page:match("^(%a[%w+.-]*:)//([^/?#]*)")
	if link:sub(1, 2) == "//" then return scheme .. link end
	if link:sub(1, 1) == "/" then return scheme .. "//" .. host .. link end
	return (page:match("^%a[%w+.-]*://[^?#]*/") or page .. "/") .. link
end

-- the first word of the page whose path ends in a media extension, and that extension
local function findLink(html)
	for s in html:gmatch("[^%s\"'<>()]+") do
		local ext = s:match("^[^?#]*"):match("%.(%w+)$")
		if ext and exts[ext:lower()] then
			return resolve((s:gsub("&amp;", "&"))), ext:lower()
		end
	end
end

-- the answer for one media link
local function answer(link, ext)
	return '[{"page":' .. quote(page) .. ',"curext":' .. quote(ext) .. ',"http_agent":1,"HEAD":{"Referer":' .. quote(page)
		.. '},"urllist":[{"bittype":"HD","bitrate":1500,"dullist":[{"url":' .. quote(link) .. '}]}]}]'
end

-- a url that is itself a media link (as a bit type change plays it) is answered as it is
function main(url)
	page, result = url, ""
	local link, ext = findLink(url)
	if link == url then
		result = answer(link, ext)
		return "end"
	end
	return '{"nextRule":"readPage","type":"data","protocol":"http","method":"get","urls":[' .. quote(url) .. ']}'
end

-- ok is "1" when the page was read, html its body, header its response headers as JSON
function readPage(ok, html, header)
	if ok ~= "1" then
		return '{"nextRule":"err","errno":"0104","errinfo":"page not read"}'
	end
	local link, ext = findLink(html)
	if not link then
		return '{"nextRule":"err","errno":"0106","errinfo":"video src not suport"}'
	end
	result = answer(link, ext)
	return '{"nextRule":"end"}'
end

function getFinalResult()
	return result
end
